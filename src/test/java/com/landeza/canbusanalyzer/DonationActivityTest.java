/*
 * Drives DonationActivity against the test hooks of BillingClient. A single product is registered
 * before each test. buy() opens the activity, picks the only list entry and presses the purchase
 * button, and grantPurchaseForTest decides whether that purchase succeeds. The tests then check
 * the stored donation count, the paid flag both in CAppInfo and in preferences, the message, the
 * toast and the activity result.
 */
package com.landeza.canbusanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DonationActivityTest {

    private DonationActivity mActivity;

    @Before
    public void setUp() {
        // The product's title has a suffix in parentheses, and the list item is expected to show
        // it without that suffix, as "Donate 5".
        BillingClient.putProductForTest(new SkuDetails(DonationActivity.SKU_DONATE_05,
                "Donate 5 (CAN Bus Analyzer)", "5.00 EUR", "A donation"));
    }

    private void buy() {
        mActivity = Robolectric.buildActivity(DonationActivity.class).setup().get();
        // Runs the queued main-looper work, so the product query answers and the list is filled
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = mActivity.findViewById(R.id.lvDonate);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Donate 5", ((DonationActivity.CProductItem) list.getAdapter().getItem(0)).getTitle());
        // The item click selects the product, which the purchase button then buys.
        list.performItemClick(null, 0, 0);
        mActivity.findViewById(R.id.btMakePurchase).performClick();
        // Runs the looper again, so the purchase result is delivered before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The count is stored under the key prefix joined with the SKU, and reads as 0 when nothing is
     * stored.
     */
    private int donationCount() {
        return PreferenceManager.getDefaultSharedPreferences(CGeneral.context)
                .getInt(DonationActivity.KEY_PREF_DONATE + DonationActivity.SKU_DONATE_05, 0);
    }

    @Test
    public void grantedPurchaseIsCountedAndMarksTheAppPaid() {
        // The grant has to be set before buy(), because the purchase completes during the looper
        // run inside it.
        BillingClient.grantPurchaseForTest(DonationActivity.SKU_DONATE_05);
        buy();

        assertEquals(1, donationCount());
        assertTrue(CAppInfo.getInstance().isPaid());
        TextView message = mActivity.findViewById(R.id.tvMessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(CGeneral.getResString(R.string.msg_gratitude_for_donation), message.getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
    }

    @Test
    public void purchaseWithoutGrantFailsAndTheAppStaysUnpaid() {
        buy();

        // Without a grant, the purchase ends with USER_CANCELED, which the activity reports in a
        // toast.
        assertEquals("Purchase failed. Code = " + BillingClient.BillingResponseCode.USER_CANCELED,
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, donationCount());
        assertFalse(CAppInfo.getInstance().isPaid());
        // The paid flag must stay unset in preferences too, not only in CAppInfo.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(CGeneral.context)
                .getBoolean(CAppInfo.APP_PREF_IS_PAID, false));
    }
}
