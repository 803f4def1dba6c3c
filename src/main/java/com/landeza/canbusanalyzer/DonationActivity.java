/*
 * Lets the user pick one of a fixed set of in-app products, buy it through the Play Billing
 * client, and then records and shows each completed purchase. Control runs as a chain of
 * asynchronous callbacks: onCreate builds the views and starts the billing connection, a
 * successful setup queries product details, and the detail response fills mProductList and the
 * list view. A tap or long press launches the billing flow, and each purchased result is consumed.
 * After a successful consume, the matching item raises its stored per-SKU counter, the app is
 * marked as paid and the activity result becomes RESULT_OK. mProductList and mSelectedIndex are
 * shared by the adapter, the click handlers and the billing callbacks, and the callbacks change
 * views through the ...UI helpers, which post to runOnUiThread.
 */
package com.landeza.canbusanalyzer;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class DonationActivity extends BaseActivity {

    /**
     * Prefix of the SharedPreferences keys; each product's purchase count is stored under this
     * prefix plus its SKU, e.g. "Donate." + "donat05" gives "Donate.donat05".
     */
    public static final String KEY_PREF_DONATE = "Donate.";

    // SKU of the donation products
    static final String SKU_DONATE_01 = "donat01";
    static final String SKU_DONATE_02 = "donat02";
    static final String SKU_DONATE_05 = "donat05";
    static final String SKU_DONATE_10 = "donat10";
    static final String SKU_DONATE_20 = "donat20";

    /**
     * All IDs go into one details query; rows appear in the order of the query response, because
     * items are appended as they arrive rather than in this array's order.
     */
    public static final String[] SKU = {
            SKU_DONATE_01,
            SKU_DONATE_02,
            SKU_DONATE_05,
            SKU_DONATE_10,
            SKU_DONATE_20
    };

    private BillingClient mBillingClient;
    private TextView mTvLog;
    private TextView mTvMessage;
    private ListView mLvProducts;
    private ArrayList<CProductItem> mProductList;
    /**
     * Row position of the chosen product in mProductList, or -1 while none is chosen; makePurchase
     * does nothing at -1, and the adapter highlights the row whose position equals this value.
     */
    private int mSelectedIndex = -1;
    private CProductListAdapter mProductListAdapter;
    private Button mBtPurchase;
    private Button mBtCancel;

    private void clearLog() {
        mTvLog.setText("");
    }

    /**
     * Also relabels the cancel button as close; its click handler still just finishes the
     * activity.
     */
    private void showGratitudeMessage() {
        mTvMessage.setText(R.string.msg_gratitude_for_donation);
        mTvMessage.setTextColor(getResources().getColor(android.R.color.holo_green_light));
        mTvMessage.setVisibility(View.VISIBLE);
        mBtCancel.setText(R.string.cap_button_close);
    }

    /**
     * Refreshes the list first so the raised purchase count of the consumed item is redrawn, then
     * shows the thanks, both on the UI thread.
     */
    private void showGratitudeMessageUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProductListAdapter.notifyDataSetChanged();
                showGratitudeMessage();
            }
        });
    }

    private void showConnectionErrorMessage() {
        mTvMessage.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        mTvMessage.setVisibility(View.VISIBLE);
    }

    private void showMessage(String msg) {
        mTvMessage.setText(msg);
        mTvMessage.setTextColor(Color.WHITE);
        mTvMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Posts showMessage to the UI thread, so billing callbacks can call it without touching views
     * directly.
     */
    private void showMessageUI(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(msg);
            }
        });
    }

    private void clearMessage() {
        mTvMessage.setText("");
        mTvMessage.setVisibility(View.GONE);
    }

    private void clearMessageUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearMessage();
            }
        });
    }

    private void updateProductListUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProductListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Hides any old message, then builds the flow from the SkuDetails kept in the selected item;
     * the launch result is only logged, and the real outcome arrives later in
     * mPurchasesUpdatedListener.
     */
    private void makePurchase() {
        clearMessage();
        if (mSelectedIndex < 0) {
            return;
        }
        Log.d(CGeneral.APP_TAG, "makePurchase. Try buy " + mProductList.get(mSelectedIndex).getTitle());
        BillingFlowParams.Builder builder =
                BillingFlowParams.newBuilder();
        SkuDetails skuDetails = mProductList.get(mSelectedIndex).getSkuDetails();
        builder.setSkuDetails(skuDetails);
        BillingFlowParams flowParams = builder.build();

        // Passing this activity lets the billing library show its purchase screen on top of it.
        final BillingResult resBF = mBillingClient.launchBillingFlow(this, flowParams);
        Log.d(CGeneral.APP_TAG, "makePurchase. resCode = " + Integer.toString(resBF.getResponseCode()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donation);

        mTvLog = findViewById(R.id.tvLog);
        clearLog();
        mTvMessage = findViewById(R.id.tvMessage);
        mTvMessage.setText("");

        mProductList = new ArrayList<>();
        mProductListAdapter = new CProductListAdapter(mProductList);

        mBtPurchase = findViewById(R.id.btMakePurchase);
        // Stays disabled until a row is tapped, since makePurchase needs mSelectedIndex of 0 or
        // more.
        mBtPurchase.setEnabled(false);
        mBtPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makePurchase();
            }
        });

        mBtCancel = findViewById(R.id.btCancel);
        mBtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // closes activity
                finish();
            }
        });

        mLvProducts = findViewById(R.id.lvDonate);
        mLvProducts.setAdapter(mProductListAdapter);
        mLvProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the position and redraws the list so the star and title colour move to
                // the new row.
                mSelectedIndex = position;
                mBtPurchase.setEnabled(true);
                mProductListAdapter.notifyDataSetChanged();
            }
        });
        mLvProducts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press selects and buys in one step, without waiting for the purchase
                // button.
                mSelectedIndex = position;
                makePurchase();
                return false;
            }
        });

        // Starts the asynchronous chain; the product list stays empty until the details response
        // arrives.
        initBlling();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Linear search; returns null when no loaded item has the SKU, e.g. before the details arrived
     * or for the "unknown" fallback in onPurchasesUpdated.
     */
    private CProductItem getDonateItemBySku(String sku) {
        for (int i = 0; i < mProductList.size(); i++) {
            CProductItem item = mProductList.get(i);
            if (item.getSku().equals(sku)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Items not yet bought hold an empty token, so a match comes from a token set in
     * onPurchasesUpdated before the consume call.
     */
    private CProductItem getDonateItemByPurchaseToken(String purchaseToken) {
        for (int i = 0; i < mProductList.size(); i++) {
            CProductItem item = mProductList.get(i);
            if (item.getPurchaseToken().equals(purchaseToken)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The builder sends purchase results to mPurchasesUpdatedListener and connection results to
     * mBillingClientStateListener; the waiting message stays until the details response replaces
     * or clears it.
     */
    private void initBlling() {
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.enablePendingPurchases();
        builder.setListener(mPurchasesUpdatedListener);
        mBillingClient = builder.build();
        mBillingClient.startConnection(mBillingClientStateListener);
        showMessage("Waiting info from GooglePlay");
    }

    /**
     * Copies the SKU array into a list and requests all entries as one-time in-app products; the
     * reply goes to mSkuDetailsResponseListener.
     */
    private void querySkuDetails() {
        ArrayList<String> skuList = new ArrayList<String>();
        for (String product: SKU) {
            skuList.add(product);
        }

        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP);
        SkuDetailsParams skuDetailsParams = builder.build();

        mBillingClient.querySkuDetailsAsync(skuDetailsParams, mSkuDetailsResponseListener);
    }

    // Log view
    private void logStr(String text) {
    }

    // BILLING /////////////////////////////////////////////////////////////////
    private PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.d(CGeneral.APP_TAG, "onPurchasesUpdated: Code " + Integer.toString(billingResult.getResponseCode()));
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                final String msg = "Purchase failed. Code = " + Integer.toString(billingResult.getResponseCode());
                Toast toast = Toast.makeText(DonationActivity.this, msg, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            if (purchases == null) {
                return;
            }
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    String sku = "unknown";
                    // Only the first product ID of a purchase is used; with none, the "unknown"
                    // fallback matches no loaded SKU and no token is stored.
                    if (purchase.getProducts().size() > 0) {
                        sku = purchase.getProducts().get(0);
                    }
                    CProductItem product = getDonateItemBySku(sku);
                    if (product != null) {
                        Log.d(CGeneral.APP_TAG, "onPurchasesUpdated: product " + product.getTitle());
                        // The token must be set before consumeAsync, because the consume callback
                        // finds the item only by comparing this token.
                        product.setPurchaseToken(purchase.getPurchaseToken());
                    }
                    // Consuming runs even when no item matched, and it lets the same product be
                    // bought again.
                    ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                    builder.setPurchaseToken(purchase.getPurchaseToken());
                    ConsumeParams consumeParams = builder.build();
                    mBillingClient.consumeAsync(consumeParams, mConsumeResponseListener);
                }
            }
        }
    };

    private BillingClientStateListener mBillingClientStateListener = new BillingClientStateListener() {

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            Log.d(CGeneral.APP_TAG, "onBillingSetupFinished: Code " + Integer.toString(billingResult.getResponseCode()));
            // Only OK moves on to the details query; on any other code the waiting message stays
            // and nothing retries.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(CGeneral.APP_TAG, "success");
                querySkuDetails();
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // Only logs; no reconnection is tried, so later billing calls depend on the client
            // still being connected.
            Log.d(CGeneral.APP_TAG, "onBillingServiceDisconnected");
        }
    };

    private SkuDetailsResponseListener mSkuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

            // Shows "No available products" for a null or empty list and otherwise clears the
            // waiting message. Each call appends to mProductList without clearing it, then asks
            // the UI thread to redraw.
            Log.d(CGeneral.APP_TAG, "onSkuDetailsResponse: Code " + Integer.toString(billingResult.getResponseCode()));

            // address ids to products and other information
            if (skuDetailsList == null || skuDetailsList.size() <= 0) {
                showMessageUI("No available products");
            }
            else {
                clearMessageUI();
            }
            if (skuDetailsList != null) {
                for (SkuDetails sku: skuDetailsList) {
                    Log.d(CGeneral.APP_TAG, "product: " + sku.getTitle() + ", price: " + sku.getPrice());
                    mProductList.add(new CProductItem(sku));
                }
            }
            updateProductListUI();
        }
    };

    private ConsumeResponseListener mConsumeResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String outToken) {
            // On OK, the item found by token gets its count raised and saved and the app is
            // flagged as paid. The thanks and RESULT_OK follow even if no item matched, while a
            // failed consume changes nothing on screen.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                CProductItem item = getDonateItemByPurchaseToken(outToken);
                if (item != null) {
                    item.confirmPurchase();
                    CAppInfo appInfo = CAppInfo.getInstance();
                    appInfo.setIsPaid();
                }
                showGratitudeMessageUI();
                DonationActivity.this.setResult(RESULT_OK);
            }
        }
    };

    private AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                showGratitudeMessage();
            }
        }
    };

    // -----------------------------------------------------------------------------------------------
    /*
     * An item in product list
     */

    public class CProductItem {
        /**
         * Holds one product's shown data with its SkuDetails for launching the flow, its stored
         * purchase count, and the token of its latest purchase (empty until one completes).
         */
        private String mTitle;
        private String mSku;
        private String mPrice;
        private String mDescription;
        private SkuDetails mSkuDetails;
        private int mPurchaseCount;
        private String mPurchaseToken;

        public CProductItem(SkuDetails skuDetails) {
            mSkuDetails = skuDetails;
            mSku = skuDetails.getSku();
            // The regex drops the first " (" through the last ")", e.g. "Small gift (My App)"
            // becomes "Small gift".
            mTitle = skuDetails.getTitle().replaceAll(" \\(.*\\)", "");
            mPrice = skuDetails.getPrice();
            mDescription = skuDetails.getDescription();
            mPurchaseToken = "";
            // Reads the saved count at construction, so rows show earlier purchases as soon as the
            // details load.
            load();
        }

        public String getTitle() {
            return mTitle;
        }
        public String getSku() {
            return mSku;
        }
        public String getPrice() {
            return mPrice;
        }
        public String getDescription() {
            return mDescription;
        }
        public SkuDetails getSkuDetails() {
            return mSkuDetails;
        }
        public int getPurchaseCount() {
            return mPurchaseCount;
        }

        public void setPurchaseToken(String purchaseToken) {
            mPurchaseToken = purchaseToken;
        }
        public String getPurchaseToken() {
            return mPurchaseToken;
        }

        private void load() {
            // Uses the default preferences of CGeneral.context and gives 0 when this SKU has no
            // stored count yet.
            mPurchaseCount = PreferenceManager.getDefaultSharedPreferences(CGeneral.context).getInt(KEY_PREF_DONATE + mSku, 0);
        }
        private void save() {
            SharedPreferences shPrf = PreferenceManager.getDefaultSharedPreferences(CGeneral.context);
            SharedPreferences.Editor editor = shPrf.edit();
            editor.putInt(KEY_PREF_DONATE + mSku, mPurchaseCount);
            editor.commit(); // synchronously version
        }
        /**
         * Raises the count and saves it right away, so the next constructor call for this SKU
         * reads the new value.
         */
        public void confirmPurchase() {
            mPurchaseCount++;
            save();
        }

    }

    // -----------------------------------------------------------------------------------------------
    /*
     * Show product in list
     */

    public class CProductListAdapter extends ArrayAdapter<CProductItem> {

        // Public constructors
        public CProductListAdapter(ArrayList<CProductItem> listProducts) {
            // Resource ID 0 is unused, since getView inflates its own layout; the adapter is
            // backed by mProductList, so items added there show after notifyDataSetChanged.
            super(DonationActivity.this, 0, listProducts);
        }

        // Shows a product row
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // if a view was not created
            if (convertView == null) {
                // Inflates a new row only when no recycled view is supplied; recycled rows are
                // filled again below.
                convertView = getLayoutInflater().inflate(R.layout.purchase_item, null);
            }

            // take the current
            CProductItem product = getItem(position);

            TextView tvTitle = convertView.findViewById(R.id.tvTitle);
            tvTitle.setText(product.getTitle());

            TextView tvCount = convertView.findViewById(R.id.tvCount);
            // The count is drawn as vertical bars, e.g. 3 purchases give "|||" and 0 gives an
            // empty text.
            int count = product.getPurchaseCount();
            String text = "";
            for (int i = 0; i < count; i++) {
                text = text + "|";
            }

            tvCount.setText(text);

            TextView tvPrice = convertView.findViewById(R.id.tvPrice);
            tvPrice.setText(product.getPrice());

            ImageView ivSelection = convertView.findViewById(R.id.ivSelection);
            // Both branches set the star and title colour, so a recycled view never keeps the
            // previous row's highlight.
            if (position == mSelectedIndex) {
                ivSelection.setImageResource(android.R.drawable.btn_star_big_on);
                tvTitle.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
            }
            else {
                ivSelection.setImageResource(android.R.drawable.btn_star_big_off);
                tvTitle.setTextColor(getResources().getColor(android.R.color.white));
            }

            return convertView;
        }
    }

}
