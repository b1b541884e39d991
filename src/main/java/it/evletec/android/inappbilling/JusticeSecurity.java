package it.evletec.android.inappbilling;

import it.evletec.android.server.GenericJSON;
import it.evletec.android.server.SynchronousServerRequests;
import it.evletec.android.server.transaction.CancelReply;
import it.evletec.android.server.transaction.NonceReply;
import it.evletec.android.server.transaction.ReceiptReply;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import calnetix.Utils;

/**
 * Blocking wrappers around server requests. Each call submits a callable to one shared executor
 * and waits for the result, so it must not run on the UI thread.
 */
public class JusticeSecurity {


	/** @see #verifyPurchase(String, String, String) */
	public static class VerifiedPurchase {
		
    	public BillingConsts.PurchaseState purchaseState;
        public String notificationId;
        public String productId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;
        
        public VerifiedPurchase(	BillingConsts.PurchaseState purchaseState, String notificationId, String productId, 
        							String orderId, long purchaseTime, String developerPayload) {
        	
        	this.purchaseState = purchaseState;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
        }
	}	

	private static final String TAG = "JusticeSecurity";
	
	/**
	 * One worker thread serves all three methods, so requests run one at a time in submission
	 * order and a slow request delays the ones after it.
	 */
	private static ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	
	/**
	 * Richiesta di nonce sicrona.
	 * Questo metodo non può essere utilizzato come chiamata riservata ad una UI thread.
	 * @return
	 * - il nonce generato dal server
	 * - -1 se si è verificato un errore
	 */
	public static long generateNonce(String userId, String productId) {
		long val = -1;
		
		 Callable<NonceReply> run = new SynchronousServerRequests.NonceCallable(userId, productId);
         Future<NonceReply> future = mExecutor.submit(run);
         try {
        	 NonceReply signedMsg = future.get();
        	 // A null reply yields -1, the same value as a failed request, so callers cannot tell
        	 // the two apart.
        	 val = (signedMsg == null)? -1 : Long.parseLong(signedMsg.getNonce());
         } catch (InterruptedException e) {
             e.printStackTrace();
             return -1;
         } catch (ExecutionException e) {
        	 val = -1;
         }
         return val ;
 	}
	
	/**
	 * Richiesta di cancellazione nonce sicrona.
	 * Questo metodo non può essere utilizzato come chiamata riservata ad una UI thread.
	 */
	public static void removeNonce(Long nonce, String userId) {
		
		// If either argument is null, no request is sent.
		if (nonce == null || userId == null) return;

		Callable<CancelReply> run = new SynchronousServerRequests.CancelCallable(userId, nonce);
        Future<CancelReply> future = mExecutor.submit(run);
        try {
       	 // The reply is ignored; this only waits for the cancel to finish. Execution failures are
       	 // dropped without a log.
       	 future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
        }
 	}
	
	/**
	 * Richiesta di verifica della transazione sincrona.
	 * Questo metodo non può essere utilizzato come chiamata riservata ad una UI thread.
	 * 
	 * Compie la verifica tramite il server: se la risposta è null o il codice
	 * d'errore non è ok ritorna null, altrimenti ritorna gli elementi della
	 * risposta il cui result code non è genericError.
	 * 
	 * @param signedData i dati firmati della transazione
	 * @return elementi verificati oppure null in caso di errore
	 */
	public static List<ReceiptReply.ReceiptResponseJSON> verifyPurchase(String userId, String signedData, String signature) {
		
		// signedData must be non-null, or this line throws before any request is made.
		Utils.displayLog(TAG, "verify purchase: " + signedData.toString());
		
		Callable<ReceiptReply> run = new SynchronousServerRequests.ReceiptCallable(userId, signedData, signature);
        Future<ReceiptReply> future = mExecutor.submit(run);
        ReceiptReply receiptReply;
        try {
       	 	receiptReply = future.get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } 
        
        // A null return means an error; an empty list means an ok reply with no usable items.
        List<ReceiptReply.ReceiptResponseJSON> purchases = null;
        if (receiptReply == null || receiptReply.getErrorCode() != GenericJSON.ErrorCode.ok) {
     	   if (receiptReply != null)
     		   Utils.displayLog(TAG, "verify purchase response error code e' cattivo: " + receiptReply.getErrorCode());
        } else {
     	   List<ReceiptReply.ReceiptResponseJSON> array = receiptReply.getResponse();
     	   purchases = new ArrayList<ReceiptReply.ReceiptResponseJSON>();
     	   for (int i = 0; i < array.size(); i++) {
     		   ReceiptReply.ReceiptResponseJSON item = array.get(i);
     		   // Items with genericError are left out of the result, but every item's code is
     		   // still logged.
     		   if (item.getResultCode() != ReceiptReply.TransactionResultCode.genericError) {
     			   purchases.add(item);
     		   }
     		   Utils.displayLog(TAG, "item result code: " + item.getResultCode());
     	   }
        }
        return purchases;
	}
}
