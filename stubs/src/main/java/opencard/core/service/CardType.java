/*
 * Stand-in for the OpenCard Framework's CardType (OCF is served by no registry):
 * the type that a factory gives a card.
 */
package opencard.core.service;

public class CardType {
    public static final CardType UNSUPPORTED = new CardType(0);

    private final int m_type;

    public CardType(int type) {
        m_type = type;
    }

    public int getType() {
        return m_type;
    }
}
