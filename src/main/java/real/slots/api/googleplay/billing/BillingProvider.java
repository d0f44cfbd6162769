package real.slots.api.googleplay.billing;

/**
 * What an activity that buys through BillingManager provides.
 */
public interface BillingProvider {
    BillingManager getBillingManager();
    boolean isPremiumPurchased();
    boolean isGoldMonthlySubscribed();
    boolean isTankFull();
    boolean isGoldYearlySubscribed();
}
