// Stand-in for the app store's billing service: every purchase answers unpaid unless a test has set it paid.
package com.engine.device.billing;

public final class Billing {
    private static boolean paid;

    private Billing() {
    }

    // Only a test calls this.
    public static void setPaid(boolean answer) {
        paid = answer;
    }

    // Asks the store to sell the item; true only when it was paid.
    public static boolean purchase(String item) {
        return paid;
    }
}
