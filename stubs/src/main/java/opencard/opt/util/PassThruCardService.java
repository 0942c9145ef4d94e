/*
 * Stand-in for the OpenCard Framework's PassThruCardService (OCF is served by no registry):
 * the card service that sends a card's commands through unchanged; here it only names the class.
 */
package opencard.opt.util;

public class PassThruCardService {
}
