/*
 * Stand-in for the OpenCard Framework's CardServiceScheduler (OCF is served by no registry):
 * it schedules the card services' access to one card; here it only names the type.
 */
package opencard.core.service;

public class CardServiceScheduler {
}
