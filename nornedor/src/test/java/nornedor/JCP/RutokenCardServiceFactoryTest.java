/*
 * Checks that the factory accepts only the exact ATR and offers one pass-through class for it. A
 * one-byte change yields UNSUPPORTED with no classes and type 0.
 */
package nornedor.JCP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Enumeration;

import opencard.core.service.CardType;
import opencard.core.terminal.CardID;
import opencard.opt.util.PassThruCardService;

import org.junit.Test;

public class RutokenCardServiceFactoryTest
{
    @Test
    public void servesTheRutokenOnly()
    {
        RutokenCardServiceFactory factory = new RutokenCardServiceFactory();
        byte[] atr = { 0x3B, 0x6F, 0x00, (byte)0xFF, 0x00, 0x56, 0x72, 0x75, 0x54, 0x6F, 0x6B, 0x6E, 0x73, 0x30, 0x20, 0x00, 0x00, (byte)0x90, 0x00 };
        // A null scheduler is accepted because getCardType never reads it.
        CardType rutoken = factory.getCardType(new CardID(atr), null);
        Enumeration services = factory.getClassesFor(rutoken);
        assertSame(PassThruCardService.class, services.nextElement());
        assertFalse(services.hasMoreElements());

        // Changing one byte in the middle is enough to fail the whole-array comparison.
        atr[6] = 0x00;
        CardType other = factory.getCardType(new CardID(atr), null);
        assertSame(CardType.UNSUPPORTED, other);
        assertFalse(factory.getClassesFor(other).hasMoreElements());
        assertEquals(0, other.getType());
    }
}
