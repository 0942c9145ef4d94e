/*
 * Stand-in for the OpenCard Framework's CardServiceFactory (OCF is served by no registry):
 * OCF asks a factory whether it serves a card, by the card's ID, and which card services it offers.
 */
package opencard.core.service;

import java.util.Enumeration;

import opencard.core.terminal.CardID;

public abstract class CardServiceFactory {
    /** @return the type of the card, or CardType.UNSUPPORTED */
    protected abstract CardType getCardType(CardID cid, CardServiceScheduler scheduler);

    /** @return the card service classes offered for a card of that type */
    protected abstract Enumeration getClassesFor(CardType type);
}
