package it.evletec.android.inappbilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.evletec.android.R;

import java.util.Locale;
import java.util.Vector;

import calnetix.Utils;

/**
 * Lists purchasable products passed in the "transactionInfos" bundle and starts a market purchase
 * when one is tapped.
 */
public class JusticeBillingActivity extends Activity implements View.OnClickListener{
    
    private static final String TAG = "JusticeBillingActivity";
	
    /**
     * Lists purchasable products passed in the "transactionInfos" bundle and starts a market
     * purchase when one is tapped.
     */
    private enum Managed { MANAGED, UNMANAGED };
    private Vector<LinearLayout> mItems;
    
    // Used to send messages from the JusticePurchaseObserver to the UI.
    private Handler mHandler;
    // A custom PurchaseObserver to handle the different messages
    // well send to and from the Market and the JusticeBillingService
    private MyJusticePurchaseObserver mJusticePurchaseObserver;
    // A BillingService to communicate with the JusticeBillingService
    private JusticeBillingService mBillingService;
    
    // Used for Dialog management    
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    /**
     * IDs for showDialog and onCreateDialog; any other ID yields a null dialog.
     */
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    // Just to be sure about managing the user cancel
    private int mActiveDialogsNumber = 0;
    
    /**
     * The developer payload that is sent with subsequent
     * purchase requests.
     */   
	private String mPayloadContents = null;

    
    /**
     * A {@link JusticePurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application so that we can update the UI.
     */
    private class MyJusticePurchaseObserver extends JusticePurchaseObserver {
        public MyJusticePurchaseObserver(Handler handler) {
            super (JusticeBillingActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            if (!supported) {
            	showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String itemId) {
        	
        	showPurchaseStateAlert(purchaseState);
        }

        @Override
        public void onRequestPurchaseResponse(JusticeBillingService.RequestPurchase request,
                BillingConsts.ResponseCode responseCode) {
            // A cancelled or failed purchase drops the pending nonce for this user and clears the
            // shared static field, so a stale nonce is not matched later. On success the nonce is
            // kept for the state change that follows.
            if (responseCode == BillingConsts.ResponseCode.RESULT_OK) {
            	showWaitForMarketDialog();
            	
            } else if (responseCode == BillingConsts.ResponseCode.RESULT_USER_CANCELED) {
            	
            	//Delete nonce
        		JusticeSecurity.removeNonce(JusticeBillingService.mMyNonce, Utils.getUserIdFromPreferences(JusticeBillingActivity.this.getBaseContext()));
        		JusticeBillingService.mMyNonce = null;
        		
            	showWaitForMarketDialog();
            } else {
            	
            	//Delete nonce
        		JusticeSecurity.removeNonce(JusticeBillingService.mMyNonce, Utils.getUserIdFromPreferences(JusticeBillingActivity.this.getBaseContext()));
        		JusticeBillingService.mMyNonce = null;
        		
                showErrorMarketDialog();
            }
        }

        @Override
        public void onRestoreTransactionsResponse(JusticeBillingService.RestoreTransactions request,
                BillingConsts.ResponseCode responseCode) {
            // No needs to exploit this method
        }
    }
    
    /**
     * Every dialog here increments mActiveDialogsNumber when shown, and its OK button decrements
     * it before cancelling. The cancel listener finishes the activity only when the count reaches
     * zero, so the screen closes after the last open dialog. Pressing back cancels without
     * decrementing, so the count stays above zero and the activity does not finish.
     */
    private void showErrorMarketDialog(){
    	
    	AlertDialog.Builder ad = new AlertDialog.Builder(JusticeBillingActivity.this);
    	ad.setTitle(R.string.error);
		ad.setMessage(R.string.error_market);
		ad.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mActiveDialogsNumber--;
				dialog.cancel();
			}
		});
		
		// Dialog works also if pressing back button
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(mActiveDialogsNumber == 0)
					JusticeBillingActivity.this.finish();
			}});
		
		// Showing a dialog on a finishing activity can fail, and the counter is raised only when
		// the dialog is actually shown.
		if(!isFinishing()){
			mActiveDialogsNumber++;
			ad.show();
			
		}
    }
    
    private void showWaitForMarketDialog(){
    	
    	AlertDialog.Builder ad = new AlertDialog.Builder(JusticeBillingActivity.this);
    	ad.setTitle(R.string.important);
		ad.setMessage(R.string.wait_market);
		ad.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mActiveDialogsNumber--;
				dialog.cancel();
			}
		});
		
		// Dialog works also if pressing back button
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(mActiveDialogsNumber == 0)
					JusticeBillingActivity.this.finish();
			}
		});
		
		if(!isFinishing()){
			mActiveDialogsNumber++;
			ad.show();
		}
    }	
    
    private void showPurchaseStateAlert(BillingConsts.PurchaseState purchaseState){
    	
    	AlertDialog.Builder ad = new AlertDialog.Builder(JusticeBillingActivity.this);
    	
    	// Any other state leaves the dialog with no message, showing only the OK button.
    	if(purchaseState.equals(BillingConsts.PurchaseState.PURCHASED)){
    		ad.setMessage(R.string.market_success);
    	}
    	else if(purchaseState.equals(BillingConsts.PurchaseState.CANCELED)){
    		ad.setMessage(R.string.market_canceled);
    	}
    	else if(purchaseState.equals(BillingConsts.PurchaseState.REFUNDED)){
    		ad.setMessage(R.string.market_refunded);
    	}
    	
    	ad.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mActiveDialogsNumber--;
				dialog.cancel();
			}
		});
		
		// Dialog works also if pressing back button
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(mActiveDialogsNumber == 0)
					JusticeBillingActivity.this.finish();
			}
		});
		
		if(!isFinishing()){
			mActiveDialogsNumber++;
			ad.show();
			
		}
    }	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.billing_layout);
        
        //Init Layout and Items
        LinearLayout content = (LinearLayout)findViewById(R.id.BillingProducts);
        makeContentView(content);

        mHandler = new Handler();
        mJusticePurchaseObserver = new MyJusticePurchaseObserver(mHandler);
        mBillingService = new JusticeBillingService();
        mBillingService.setContext(this);

        // Registered here as well as in onStart, presumably so callbacks sent during onCreate are
        // already received.
        JusticeResponseHandler.register(mJusticePurchaseObserver);
        
        // No way to connect to market.android.com or to check connectivity
        if (!mBillingService.checkBillingSupported()) {
        	showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
    }
    
    private void makeContentView(LinearLayout content){
    	
    	//Vector containing all the items of the product
        mItems = new Vector<LinearLayout>();
        
        // Assumes the extra and all four arrays are present. titles, prices and buyingProductID
        // must hold at least as many entries as productIDs.
        Bundle b = getIntent().getBundleExtra("transactionInfos");
        
        String[] productIDs = b.getStringArray("productIDs");
        String[] titles = b.getStringArray("titles");
        String[] prices = b.getStringArray("androidPrices");
        String[] buyingProducts = b.getStringArray("buyingProductID");
        
        for(int i=0; i<productIDs.length; i++){
        	
        	LinearLayout item = (LinearLayout)getLayoutInflater().inflate(R.layout.billing_item, null);

            TextView title = (TextView)item.findViewById(R.id.BillingItemtitle);
            TextView price = (TextView)item.findViewById(R.id.BillingItemPrice);

            //Loop through buyingProducts to see if this item is already being bought
            if(buyingProducts.length > 0){
            	boolean setted = false;
            	for(int j=0; j<buyingProducts.length; j++){
  
            		// Products already being bought are shown grey, disabled and marked as buying.
            		// Setting j to the array length ends the inner loop after the first match.
            		if(productIDs[i].equals(buyingProducts[j])){
            			
            			title.setText(titles[i] + "\n" +getString(R.string.buying));
                		price.setText(prices[i]);
                		
                		//Disable LAYOUT
                		item.setEnabled(false);
                		title.setTextColor(Color.GRAY);
                		price.setTextColor(Color.GRAY);
                   		setted = true;
                		
                		//BREAK FOR
                		j=buyingProducts.length;
            		}

            	}
            	
            	if(!setted){
            		
            		title.setText(titles[i]);
            		price.setText(prices[i]);
            	}
            	
            }else{
            	
            	title.setText(titles[i]);
        		price.setText(prices[i]);
            }

        	//TAG
        	item.setTag(productIDs[i]);
        	
        	item.setBackgroundResource(R.drawable.billing_button);
        	item.setPadding(40, 40, 40, 40);
        	
        	//CLICK LISTENER
        	item.setOnClickListener(this);
            
            content.addView(item);
            
            // Listeners are removed in onStop, so observers receive no billing callbacks while the
            // activity is hidden.
            if(mItems != null)
            	mItems.add(item);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        JusticeResponseHandler.register(mJusticePurchaseObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        JusticeResponseHandler.unregister(mJusticePurchaseObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBillingService.unbind();
        for(LinearLayout item : mItems){
        	
        	item = null;
        }
        
        mItems.clear();
        mItems = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = createDialog(R.string.cannot_connect_to_market_title,
                                      R.string.cannot_connect_to_market_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(R.string.billing_not_supported_title,
                                      R.string.billing_not_supported_message);
                break;
            default:
                dialog = null;
                break;
        }

        return dialog;
    }

    /**
     * Creates a dialog used for notifying the user about an error condition.
     * @param titleId a String ID of the title to display in the dialog
     * @param messageId a String ID of the message to display in the dialog
     */
    private Dialog createDialog(int titleId, int messageId) {
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        final Uri helpUri = Uri.parse(helpUrl);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                        startActivity(intent);
                    }
                });
        return builder.create();
    }

    /**
     * Replaces the language and/or country of the device into the given string.
     * The pattern "%lang%" will be replaced by the device's language code and
     * the pattern "%region%" will be replaced with the device's country code.
     *
     * @param str the string to replace the language/country within
     * @return a string containing the local language and region codes
     */
    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            // For example, a French locale turns "%lang%-%region%" into "fr-fr".
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

	@Override
	public void onClick(View v) {
		// Every item is disabled before the request, so a single purchase is started per screen.
		for(LinearLayout item : mItems){
			
			//Disable LAYOUT
        	item.setEnabled(false);
        	TextView title = (TextView)item.findViewById(R.id.BillingItemtitle);
            TextView price = (TextView)item.findViewById(R.id.BillingItemPrice);
        	title.setTextColor(Color.GRAY);
        	price.setTextColor(Color.GRAY);
		}
        // The payload is null unless set elsewhere. A false result is treated as billing not
        // supported, and the items remain disabled.
        if (!mBillingService.requestPurchase((String) v.getTag(), mPayloadContents)) {
            showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		}
	}
	
}
