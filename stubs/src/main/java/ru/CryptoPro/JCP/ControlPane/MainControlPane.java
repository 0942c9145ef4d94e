/*
 * Stand-in for CryptoPro JCP's control panel (JCP is a host program that no registry serves).
 * Run as a program, it does what JCP's control panel does for its pages: a window with a tab for
 * each page class listed in MainControlPaneConfig and an Apply button, enabled by setModification()
 * and by a page that isModified(), that calls apply() on the pages.
 */
package ru.CryptoPro.JCP.ControlPane;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class MainControlPane {
    private boolean m_modified = false;
    private final Vector m_pages = new Vector();
    private final JButton m_apply = new JButton("Apply");

    /** a page tells that its settings have changed */
    public void setModification() {
        m_modified = true;
        updateApply();
    }

    private void updateApply() {
        boolean modified = m_modified;
        for (int i = 0; i < m_pages.size(); i++) {
            modified |= ((PageInterface) m_pages.get(i)).isModified();
        }
        m_apply.setEnabled(modified);
    }

    private void show() {
        JTabbedPane tabs = new JTabbedPane();
        Vector classes = MainControlPaneConfig.getConfig().getClasses();
        for (int i = 0; i < classes.size(); i++) {
            try {
                PageInterface page = (PageInterface) Class.forName((String) classes.get(i)).newInstance();
                page.setMaster(this);
                tabs.addTab(page.getPage().getName(), page.getPage());
                m_pages.add(page);
            } catch (Exception e) {
                System.err.println("MainControlPane: page " + classes.get(i) + ": " + e);
            }
        }
        m_apply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                for (int i = 0; i < m_pages.size(); i++) {
                    ((PageInterface) m_pages.get(i)).apply();
                }
                m_modified = false;
                updateApply();
            }
        });
        new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                updateApply();
            }
        }).start();
        updateApply();

        JFrame frame = new JFrame("CryptoPro JCP control panel (stand-in)");
        frame.getContentPane().add(tabs, BorderLayout.CENTER);
        frame.getContentPane().add(m_apply, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(520, 220);
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new MainControlPane().show();
            }
        });
    }
}
