/*
 * Exercises RutokenPage against the readers the system reports. The saved reader preference must
 * show as the combo box selection and come back from getReaderName. Choosing another item is
 * reported at once. formComboListReaders narrows a given list with a filter string.
 */
package nornedor.JCP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JComboBox;

import org.junit.Test;

import ru.CryptoPro.JCP.ControlPane.MainControlPane;
import ru.CryptoPro.JCP.pref.JCPPref;

/*
 * The Rutoken page as the control panel creates it, with the readers of pcscd
 */
public class RutokenPageTest
{
    private static final String TOKEN = "Aktiv Co. ruToken 00 00";
    private static final String EMPTY = "Aktiv Co. ruToken 00 01";

    /**
     * Relies on the reader combo box being the page's second component; a layout change would
     * break this cast.
     */
    private static JComboBox readers(RutokenPage page) { return (JComboBox)page.getPage().getComponent(1); }

    @Test
    public void listsTheReadersAndKeepsTheChosenOne()
    {
        // The preference is written before the page exists, so building the page must pick it up.
        new JCPPref(RutokenPage.class).put(RutokenPage.KEY_RUTOKEN_READERNAME, EMPTY);
        RutokenPage page = new RutokenPage();
        page.setMaster(new MainControlPane());
        JComboBox box = readers(page);
        assertEquals(EMPTY, box.getSelectedItem());
        assertEquals(EMPTY, RutokenPage.getReaderName());

        box.setSelectedItem(TOKEN);
        assertEquals(TOKEN, RutokenPage.getReaderName());
        // Changing the selection takes effect without marking the page as modified.
        assertFalse(page.isModified());
    }

    @Test
    public void filterLeavesOutOtherReaders()
    {
        RutokenPage page = new RutokenPage();
        LinkedList[] lists = { new LinkedList(Arrays.asList(new String[] { TOKEN, "OMNIKEY CardMan 3121 00 00" })) };
        // With this filter only TOKEN of the two names is kept; a null filter keeps both.
        page.formComboListReaders(lists, "Aktiv Co. ruToken|ruToken|Rutoken");
        assertEquals(1, readers(page).getItemCount());
        assertEquals(TOKEN, readers(page).getItemAt(0));
        page.formComboListReaders(lists, null);
        assertEquals(2, readers(page).getItemCount());
    }
}
