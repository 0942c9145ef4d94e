/*
 * Provides a Swing settings page for the JCP control pane that lets the user pick a smart-card
 * reader and stores the choice in JCP preferences under KEY_RUTOKEN_READERNAME. Reader names come
 * from nativeWinJavaReader and are cached as a multi-string snapshot, so the combo box is rebuilt
 * only when the set of readers changes. A checkbox can limit the list to names matching FILTER.
 * apply writes the selected name to preferences, isModified compares the selection with the last
 * applied name, and the static getReaderName reads the saved name without needing an instance.
 */
package nornedor.JCP;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import nornedor.reader.rtUtil;
import nornedor.readerImpl.nativeWinJavaReader;

import ru.CryptoPro.JCP.ControlPane.MainControlPane;
import ru.CryptoPro.JCP.ControlPane.PageInterface;
import ru.CryptoPro.JCP.pref.JCPPref;

public class RutokenPage implements PageInterface, ActionListener, FocusListener 
{
  private static final String RUTOKENPAGE_NAME = "Rutoken";
  /**
   * Split on "|" into alternatives; a reader is kept when its name contains any one of them.
   */
  private static final String FILTER = "Aktiv Co. ruToken|ruToken|Rutoken";
  
  private JComboBox   m_box   = null;
  /**
   * One-element holder that getListReaders fills with the current list of reader names.
   */
  private LinkedList[] m_boxList = new LinkedList[1];
  private int m_lastIndex     = 0;

  protected static final JCPPref pref = new JCPPref(RutokenPage.class);

  public static final String KEY_RUTOKEN_READERNAME = "KEY_RUTOKEN_READERNAME";
    
  /**
   * Each name applied so far, stored once; m_lastIndex points at the name last written to
   * preferences.
   */
  private LinkedList m_NameReaderList = null;

  private JPanel m_page = null;
  private JLabel m_label = null;

  private MainControlPane m_main = null;
  private JCheckBox       m_checkBox = null;
  boolean                 m_checkBoxSelected = false;
  private JLabel          m_labelCheckBox = null;
  private static RutokenPage m_RutokenPage = null;
  
  /**
   * m_Readers is the last raw list and is passed back to the native calls; m_ReadersLast is the
   * copy used to detect changes.
   */
  private char[] m_Readers = null;
  private char[] m_ReadersLast = null;
  
  public RutokenPage() 
  {
    m_page    = new JPanel();
    m_box     = new JComboBox();
    m_main    = null; 
    m_label   = new JLabel("Select reader:");
    m_checkBox = new JCheckBox();
    m_labelCheckBox = new JLabel("Filter Rutoken:");
    m_box.addActionListener  (this);
    m_checkBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        // A rebuild is forced only when the checkbox state actually changed, while apply runs on
        // every click and saves whatever selection the filter leaves.
        if(m_checkBox.isSelected() != m_checkBoxSelected)
        {
          m_checkBoxSelected = m_checkBox.isSelected();
          reReadComboListReaders(true, true);
        }
          
        apply();
      }
    });

    m_box.addPopupMenuListener(new PopupMenuListener() 
    {
      // Opening the drop-down refreshes the list, rebuilding the combo box only if the set of
      // readers changed.
      public void popupMenuWillBecomeVisible(PopupMenuEvent me) { reReadComboListReaders(false, true); }
      
      public void popupMenuWillBecomeInvisible (PopupMenuEvent me) {}
      public void popupMenuCanceled(PopupMenuEvent me) {}
    });

    m_page.setName(RUTOKENPAGE_NAME); 
    m_page.add(m_label, 0);
    m_label.setVisible(true);
    m_label.setEnabled(true);
    m_page.add(m_box, 1);
    m_page.add(m_labelCheckBox, 2);

    m_label.setVisible(true);
    m_label.setEnabled(true);
    m_page.add(m_checkBox, 3);
    m_checkBox.setSelected(true);
    m_checkBoxSelected = m_checkBox.isSelected();
        
    m_NameReaderList   = new LinkedList();
    String reader_name = pref.get(KEY_RUTOKEN_READERNAME, new String());

    getListReaders(m_boxList, null, null);
    formComboListReaders(m_boxList, m_checkBox.isSelected() ? FILTER : null);

    // With no reader present, an empty name is recorded, so an empty string gets saved.
    if(m_box.getItemCount() == 0)
      m_NameReaderList.addLast("");
    else
    {
      // With no saved name, the first listed reader becomes the saved one.
      if((reader_name == null) || (reader_name.length() == 0))
      {
        if(!m_NameReaderList.contains(m_box.getItemAt(0)))
          m_NameReaderList.addLast(m_box.getItemAt(0));
      }
      else
      {
        // Looks for the saved name among the filtered items and falls back to item 0 if it is
        // absent. For example, saved "B" with items [A, B] selects index 1 and records "B", while
        // saved "C" records "A".
        int i = 0;
        int size = m_box.getItemCount();
        for(; i < size; ++i)
        {
          if(reader_name.equals(m_box.getItemAt(i)))
            break;
        }

        if(i < size)
          m_box.setSelectedIndex(i);
        else
          i = 0; 

        if(!m_NameReaderList.contains(reader_name))
          m_NameReaderList.addLast(m_box.getItemAt(i));
      }
    }

    // Each branch above adds exactly one entry, so this is index 0.
    m_lastIndex = m_NameReaderList.size() != 0 ? (m_NameReaderList.size() - 1) : 0;

    // The saved name is rewritten at once, so the preference matches the shown selection even when
    // a fallback was used.
    pref.put(KEY_RUTOKEN_READERNAME, (String)m_NameReaderList.get(m_lastIndex));
    
    setRutokenPage(this);
  }


  public static synchronized void setRutokenPage(RutokenPage page) { m_RutokenPage = page;}
  public static synchronized RutokenPage getRutokenPage() { return m_RutokenPage; }
  
  public static String getReaderName() { return pref.get(KEY_RUTOKEN_READERNAME, new String());}
  
  public LinkedList[] getListReaders(LinkedList[] boxList, String curReader, boolean[] listChanged)
  {
    // A null holder gets a fresh array, and the snapshot is dropped, so the comparison below
    // starts with no previous list.
    if(boxList == null)
    {
      boxList    = new LinkedList[1];
      boxList[0] = null;
      m_ReadersLast = null;
    }
    
    char[] Readers = null;
    boolean diff = false;
    
    // The default context is asked first, and the current context is used only when that returns
    // null.
    Readers = nativeWinJavaReader.getListReadersDefaultContext(m_Readers);
    if(Readers == null) Readers = nativeWinJavaReader.getListReadersCurrentContext(m_Readers);
    
    // The list is rebuilt and the snapshot copied only when the new multi-string differs from the
    // previous one.
    if(!rtUtil.cmpMultiString(Readers, m_ReadersLast))
    {
      rtUtil.multiString2ListString(Readers, boxList, curReader);
      m_ReadersLast = rtUtil.copyMultiString(Readers, m_ReadersLast);
      diff = true; 
    }
      
    m_Readers = Readers;

    // listChanged is an optional out-parameter whose first element receives whether the list
    // changed.
    if(listChanged != null && listChanged.length != 0)
      listChanged[0] = diff;
    
    return boxList;
  }

  public void formComboListReaders(LinkedList[] lists, String filterString)
  {
    m_box.removeAllItems();
    String[] filters = null;
    // "|" is escaped because split takes a regular expression.
    if(filterString != null)
      filters = filterString.split("\\|");
    for(int i = 0; i < lists[0].size(); i++) 
    {
      // Whenever filterString is non-null, filters is non-null too, so any filter leads to the
      // per-alternative match below; a null filter adds every name.
      if(filterString != null && (filters != null || ((String)(lists[0].get(i))).indexOf(filterString) == -1))
      {
        if(filters != null)
          for(int j = 0; j < filters.length; ++j)
            if(((String)(lists[0].get(i))).indexOf(filters[j]) != -1)
            {
              m_box.addItem(lists[0].get(i)); 
              break;
            }
      }
      else
        m_box.addItem(lists[0].get(i)); 
    }
  }
    
  public void reReadComboListReaders(boolean mandatory, boolean keepSelectedItem)
  {
    boolean[] flag = new boolean[] { false };
    getListReaders(m_boxList, null, flag);

    // The combo box is rebuilt when the set of readers changed or when the caller demands it.
    if(flag[0] || mandatory)
    {
      String selectedItem = null; 
      if(keepSelectedItem)
        if(m_box != null) 
          selectedItem = (String)m_box.getSelectedItem();
      formComboListReaders(m_boxList, m_checkBox.isSelected() ? FILTER : null);
      // The previous selection is restored by name if it survives the rebuild; otherwise the
      // selection left by the rebuild stays.
      if(keepSelectedItem)
      {
        if(selectedItem != null)
        {
          int i = 0;
          int size = m_box.getItemCount();
          for(; i < size; ++i)
          {
            if(selectedItem.equals(m_box.getItemAt(i)))
              break;
          }
          if(i < size)
            m_box.setSelectedIndex(i);
        }
      }
      
      // Tells the control pane that the page has changed.
      if(m_main != null) m_main.setModification();
    }
  }
    
  public boolean apply() 
  {
    int i = 0;

    // An empty combo box saves the empty name.
    if(m_box.getItemCount() == 0)
    {
      if(m_NameReaderList.indexOf("") == -1)
        m_NameReaderList.addLast("");
      i = m_NameReaderList.indexOf("");
    }
    else
    {
      // The selected name is appended on first use, and the index of its single occurrence becomes
      // m_lastIndex.
      if(m_NameReaderList.indexOf(m_box.getItemAt(m_box.getSelectedIndex())) == -1)
        m_NameReaderList.addLast(m_box.getItemAt(m_box.getSelectedIndex()));
      i = m_NameReaderList.indexOf(m_box.getItemAt(m_box.getSelectedIndex()));
    }
           
    m_lastIndex = i;
      
    pref.put(KEY_RUTOKEN_READERNAME, (String)m_NameReaderList.get(m_lastIndex));
    
    return true;
  }

  public JPanel getPage() { return m_page; }

  /**
   * True when the current selection differs from the last applied name.
   */
  public boolean isModified()
  { return !(m_NameReaderList.get(m_lastIndex).equals(m_box.getItemAt(m_box.getSelectedIndex()))); }

  public void setMaster(MainControlPane main) { m_main = main; }

  /**
   * Every combo box action is applied immediately.
   */
  public void actionPerformed(ActionEvent event) { apply(); }

  public void focusGained(FocusEvent event) {}
  public void focusLost  (FocusEvent event) {}
}
