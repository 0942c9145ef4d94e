/*
 * Stand-in for CryptoPro JCP's OpenCard Framework store (JCP and OCF are host programs that no
 * registry serves): it takes the ATR of the card in a PC/SC reader and asks each card service
 * factory listed in OpenCardProperties about the card, as JCP's store does through OCF.
 * Run: java ru.CryptoPro.JCP.KeyStore.OCF.CardHost READER
 */
package ru.CryptoPro.JCP.KeyStore.OCF;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import javax.smartcardio.Card;
import javax.smartcardio.TerminalFactory;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.terminal.CardID;

public final class CardHost {
    private CardHost() {
    }

    public static void main(String[] args) throws Exception {
        Vector classes = OpenCardProperties.FACTORIES.getClasses();
        if (args.length != 1 || classes.isEmpty()) {
            System.err.println(classes.isEmpty() ? "No card service factory in OpenCardProperties" : "Usage: READER");
            System.exit(2);
        }
        CardID cid;
        try {
            Card card = TerminalFactory.getDefault().terminals().getTerminal(args[0]).connect("*");
            cid = new CardID(card.getATR().getBytes());
            card.disconnect(false);
        } catch (Exception e) {
            System.err.println("CardHost: " + e + (e.getCause() != null ? " (" + e.getCause() + ")" : ""));
            System.exit(1);
            return;
        }
        // OCF's own registry calls these protected methods from the factory's package
        Method getCardType = CardServiceFactory.class.getDeclaredMethod("getCardType", CardID.class, CardServiceScheduler.class);
        Method getClassesFor = CardServiceFactory.class.getDeclaredMethod("getClassesFor", CardType.class);
        getCardType.setAccessible(true);
        getClassesFor.setAccessible(true);
        for (int i = 0; i < classes.size(); i++) {
            CardServiceFactory factory = (CardServiceFactory) Class.forName((String) classes.get(i)).newInstance();
            CardType type = (CardType) getCardType.invoke(factory, cid, new CardServiceScheduler());
            StringBuffer line = new StringBuffer(classes.get(i) + ": ");
            if (type.getType() == CardType.UNSUPPORTED.getType()) {
                line.append("unsupported");
            } else {
                line.append("card type ").append(type.getType());
                for (Enumeration e = (Enumeration) getClassesFor.invoke(factory, type); e.hasMoreElements(); ) {
                    line.append(' ').append(((Class) e.nextElement()).getName());
                }
            }
            System.out.println(line);
        }
    }
}
