/*
 * Recognizes a card only when its whole ATR equals the fixed byte sequence and tags it with
 * RUTOKEN_TYPE. getClassesFor then turns that CardType into the single pass-through service class.
 */
package nornedor.JCP;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.terminal.CardID;
import opencard.opt.util.PassThruCardService;

/**
 * The OpenCard Framework card service factory for the ruToken: JCP's OCF store sends
 * the token's commands through the pass-through card service.
 */
public class RutokenCardServiceFactory extends CardServiceFactory
{
    /**
     * getCardType stores this code in the CardType it builds, and getClassesFor compares against
     * it, so both must keep the same value.
     */
    public static final int RUTOKEN_TYPE = 1;

    private static final byte[] RUTOKEN_ATR = { 0x3B, 0x6F, 0x00, (byte)0xFF, 0x00, 0x56, 0x72, 0x75, 0x54, 0x6F,
                                                0x6B, 0x6E, 0x73, 0x30, 0x20, 0x00, 0x00, (byte)0x90, 0x00 };

    protected CardType getCardType(CardID cid, CardServiceScheduler scheduler)
    {
        // Arrays.equals needs the same length and every byte equal, so any other ATR gets
        // UNSUPPORTED; the scheduler argument is never read.
        return Arrays.equals(cid.getATR(), RUTOKEN_ATR) ? new CardType(RUTOKEN_TYPE) : CardType.UNSUPPORTED;
    }

    protected Enumeration getClassesFor(CardType type)
    {
        Vector classes = new Vector();
        // Any other type, including UNSUPPORTED, gives an empty enumeration.
        if(type.getType() == RUTOKEN_TYPE) classes.addElement(PassThruCardService.class);
        return classes.elements();
    }
}
