/*
 * Stand-in for the OpenCard Framework's CardID (OCF is served by no registry):
 * the ID of a card in a terminal, its ATR.
 */
package opencard.core.terminal;

public class CardID {
    private final byte[] m_atr;

    public CardID(byte[] atr) {
        m_atr = atr;
    }

    public byte[] getATR() {
        return m_atr;
    }
}
