/*
 * Bridges Unity to Google Play in-app billing through IabHelper, reporting each outcome to a named
 * Unity object as a JSON string whose Result field is 0, 10 or a negative code. Unity calls the
 * public methods, which post messages to a main-looper handler that runs the private counterparts.
 * Init creates the helper and, once setup succeeds, queries the inventory; owned purchases then go
 * to Unity one at a time, each sent only after the previous one is consumed through
 * InventoryConsume, and the collected product details follow once none remain. Buy launches the
 * purchase flow, whose result must come back through handleActivityResult, and Consume consumes
 * the purchase that flow returned.
 */
package com.ixtelor.arcanedragons;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {
	
	/**
	 * Set by init from the name passed to Init; every callback message targets this Unity object.
	 */
	public static String UNITY_OBJ;
	
	
	/**
	 * Request code for the purchase flow; activity results must be passed to handleActivityResult
	 * so that IabHelper can match this code.
	 */
	static final int RC_REQUEST = 10001; 
	static final String TAG ="IAB";
	
	private IabHelper mHelper;
	private String publicKey = "";
	
	private static final boolean IS_TEST_MODE = false;
	
	/**
	 * Holds the purchase handed to the purchase-finished listener, stored even when the result is
	 * a failure; consume() consumes it and mConsumeFinishedListener clears it.
	 */
	private Purchase currentPurchase2Buy = null;
	
	/**
	 * Sends BuyCallback with -30 and the library message on failure, or -31 if
	 * verifyDeveloperPayload rejects the purchase. Otherwise it sends Result 0 with the SKU, order
	 * ID, raw purchase JSON and signature.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			currentPurchase2Buy = purchase;
			
			if(result.isFailure())
			{
				UnityPlayer.UnitySendMessage(UNITY_OBJ, "BuyCallback", GetJsonString(-30, result.getMessage()));
				return;
			}else if(!verifyDeveloperPayload(purchase))
			{
				UnityPlayer.UnitySendMessage(UNITY_OBJ, "BuyCallback", GetJsonString(-31, result.getMessage()));
			}
			else{
				
				JSONObject resultJsonObject = new JSONObject();
				try {
					resultJsonObject.put("Result", 0);
					resultJsonObject.put("ProductID", purchase.getSku());
					resultJsonObject.put("OrderID", purchase.getOrderId());
					resultJsonObject.put("OriginalJson", purchase.getOriginalJson());
					resultJsonObject.put("Signature", purchase.getSignature());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				UnityPlayer.UnitySendMessage(UNITY_OBJ, "BuyCallback", resultJsonObject.toString());
				return;
			}
		}
	};
	
	
	
	
	
	/**
	 * Owned in-app SKUs from the last inventory query, in the order their purchases are handed to
	 * Unity.
	 */
	private List<String> m_InappList;
	/**
	 * Index into m_InappList of the next purchase to send; it is already 1 after the query,
	 * because the first purchase goes out at once.
	 */
	private int syncInappCnt = 0;
	/**
	 * Owned purchases still waiting to be consumed; reaching zero sends the stored sync result.
	 */
	private int syncConsumeCnt = 0;
	private Inventory m_Inventory;
	/**
	 * JSON built by the inventory query and held until every owned purchase has been consumed.
	 */
	private String syncResultStr;
	/**
	 * On failure sends SyncCallback -40. On success it stores the inventory, resets the counters
	 * and sends the first owned purchase to InventoryBuyCallback. It then builds syncResultStr:
	 * Result 0 plus a "Purchase" array holding the price, title, description and type of each
	 * owned SKU.
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			if(result.isFailure())
			{
				UnityPlayer.UnitySendMessage(UNITY_OBJ, "SyncCallback", GetJsonString(-40));
			}
			else
			{
				m_Inventory = inventory;
				syncInappCnt = 0;
				
				JSONObject resultJsonObject = new JSONObject();
				try {
					resultJsonObject.put("Result", 0);
	
					m_InappList = inventory.getAllOwnedSkus(IabHelper.ITEM_TYPE_INAPP);
					syncConsumeCnt = m_InappList.size();
					
					List<JSONObject> json = new ArrayList<JSONObject>();
					
					
					for ( String itemSKU : m_InappList )
					{
						Purchase purchase = inventory.getPurchase(itemSKU);
						JSONObject purchaseJsonObject = new JSONObject();
						purchaseJsonObject.put("Result", 0);
						purchaseJsonObject.put("ProductID", purchase.getSku());
						purchaseJsonObject.put("OrderID", purchase.getOrderId());
						purchaseJsonObject.put("OriginalJson", purchase.getOriginalJson());
						purchaseJsonObject.put("Signature", purchase.getSignature());
						// Only the first owned purchase goes to Unity here; the rest are sent one
						// at a time by mInventorySyncConsumeFinishedListener.
						if(syncInappCnt == 0)
						{
							UnityPlayer.UnitySendMessage(UNITY_OBJ, "InventoryBuyCallback", purchaseJsonObject.toString());
							syncInappCnt++;
						}
						
						
						
						final SkuDetails productDetailsInfo = inventory.getSkuDetails(purchase.getSku());
						
						JSONObject jsonObject = new JSONObject();
						
			            jsonObject.put("ProductID", productDetailsInfo.getSku());
			            jsonObject.put("Price", productDetailsInfo.getPrice());
			            jsonObject.put("Title", productDetailsInfo.getTitle());
			            jsonObject.put("Description", productDetailsInfo.getDescription());
			            jsonObject.put("Type", productDetailsInfo.getType());
			            
			            json.add(jsonObject);
						

					}
					
					
					
					resultJsonObject.put("Purchase", new JSONArray(json));
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				syncResultStr = resultJsonObject.toString();
				
				
				// 소모할 아이템이 없으면 바로 동기화 완료
				if(syncConsumeCnt == 0)
				{
					InventoryCompleteSync();
				}
				
			}
		}
	};
	
	
	
	
	/**
	 * Example with three owned items: the query sends item 0 and leaves the counters at 1 and 3.
	 * Each successful consume sends InventorySyncCallback 10 and lowers the count, so the first
	 * consume sends item 1, the second sends item 2, and the third reaches 0 and sends the stored
	 * sync result. A failure sends -10 with its message, and no further item is sent.
	 */
	IabHelper.OnConsumeFinishedListener mInventorySyncConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			
			if(result.isFailure())
			{
				UnityPlayer.UnitySendMessage(UNITY_OBJ, "InventorySyncCallback", GetJsonString(-10, result.getMessage()));
				return;
			}
			else
			{
				
				
				UnityPlayer.UnitySendMessage(UNITY_OBJ, "InventorySyncCallback", GetJsonString(10));
				
				syncConsumeCnt--;
				if(syncConsumeCnt == 0){
					InventoryCompleteSync();
				}
				else
				{
					try {
						// syncInappCnt is the next unsent index, and raising it after the read
						// keeps it in step with syncConsumeCnt.
						Purchase purchaseNext = m_Inventory.getPurchase(m_InappList.get(syncInappCnt));
						syncInappCnt++;
						JSONObject resultJsonObject = new JSONObject();
						resultJsonObject.put("Result", 0);
						resultJsonObject.put("ProductID", purchaseNext.getSku());
						resultJsonObject.put("OrderID", purchaseNext.getOrderId());
						resultJsonObject.put("OriginalJson", purchaseNext.getOriginalJson());
						resultJsonObject.put("Signature", purchaseNext.getSignature());
						UnityPlayer.UnitySendMessage(UNITY_OBJ, "InventoryBuyCallback", resultJsonObject.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				
				
				return;
			}
			
			
			
		}
	};
	
	
	/**
	 * Clears the remembered purchase whether or not consumption worked, then reports
	 * ConsumeCallback 0 on success or -50 on failure.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			currentPurchase2Buy = null;
			if(result.isSuccess())
			{
				UnityPlayer.UnitySendMessage(UNITY_OBJ, "ConsumeCallback", GetJsonString(0));
			}
			else{
				UnityPlayer.UnitySendMessage(UNITY_OBJ, "ConsumeCallback", GetJsonString(-50));
			}
		}
	};
	
	 /**
	  * Most recently constructed instance, returned by getInstance; it stays null until the
	  * constructor runs.
	  */
	 private static BillingManager _this = null;
	 
	 public static BillingManager getInstance()
	 {
		 return _this;
	 }
	 
	 public BillingManager()
	 {
		 // Building a new manager disposes the previous instance's helper and sends ClosedInApp
		 // before replacing it.
		 if(_this != null)
		 {
			 _this.destory();
		 }
		 
		 _this = this;

		 // Public request methods post to this handler, so init, buy and both consume paths run on
		 // the main looper whatever thread Unity calls from.
		 mHandler = new InAppBillingManagerHandler(Looper.getMainLooper());

	 }
	 
	 /**
	  * Returns false when there is no helper, before Init or after destory; otherwise IabHelper
	  * decides whether the result belongs to its purchase flow.
	  */
	 public boolean handleActivityResult(int requestCode, int resultCode, Intent data) 
	 {
		if(mHelper == null) return false;
		
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	 }

	
	 /**
	  * Disposes the helper at most once by nulling it afterwards, but sends ClosedInApp on every
	  * call.
	  */
	 public void destory()
	 {
		 if(this.mHelper != null)
		 {
			 this.mHelper.dispose();
			 this.mHelper = null;
		 }
		 UnityPlayer.UnitySendMessage(UNITY_OBJ, "ClosedInApp", "");
	 }
	 
	 
	 /**
	  * Must be called before Init, because init passes this key to the IabHelper it creates.
	  */
	 public void SetPublicKey(String key)
	 {
		 this.publicKey = key;
	 }
	 
	 /**
	  * Queues initialisation on the main-thread handler; the outcome arrives later through
	  * InitCallback.
	  */
	 public void Init(final String name ,final String productCodeJson)
	 {
		 Message msg = mHandler.obtainMessage(InAppBillingManagerHandler.INIT);
		 Bundle data = new Bundle();
		 data.putString("name", name);
		 data.putString("productCodeJson", productCodeJson);
		 msg.setData(data);
		 
		 mHandler.sendMessage(msg);
	 }
	 
	 
	/**
	 * Replaces the Unity target name and creates a fresh helper. If setup succeeds it sends
	 * InitCallback 0 and starts an inventory sync; otherwise it sends -30.
	 */
	private void init(String name ,String productCodeJson)
	{
		UNITY_OBJ = name;
		
		mHelper = new IabHelper(UnityPlayer.currentActivity, publicKey);
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
				{
					public void onIabSetupFinished(IabResult result)
					{
						if (result.isSuccess())
						{
							UnityPlayer.UnitySendMessage(UNITY_OBJ, "InitCallback", GetJsonString(0));
							Sync();

						} else
						{
							UnityPlayer.UnitySendMessage(UNITY_OBJ, "InitCallback", GetJsonString(-30));
						}
						
					}
				});
	}
	
    
	/**
	 * Runs on the caller's thread rather than through the handler, and needs the mHelper that init
	 * creates.
	 */
	public void Sync()
	{
		mHelper.queryInventoryAsync(mGotInventoryListener);
	}

	public void InventoryConsume(final String itemSKU)
	{
		Message msg = mHandler.obtainMessage(InAppBillingManagerHandler.INVENTORYCONSUME);
		Bundle data = new Bundle();
		data.putString("itemSKU", itemSKU);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * The SKU must be owned in the last queried inventory; the outcome goes to
	 * mInventorySyncConsumeFinishedListener.
	 */
	private void inventoryConsume(final String itemSKU)
	{
		Purchase purchase = m_Inventory.getPurchase(itemSKU);
		mHelper.consumeAsync(purchase, mInventorySyncConsumeFinishedListener);
	}
	
	
	public void Buy(final String itemSKU)
	{
		Message msg = mHandler.obtainMessage(InAppBillingManagerHandler.BUY);
		Bundle data = new Bundle();
		data.putString("itemSKU", itemSKU);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	private void buy(final String itemSKU)
	{
		 // An empty developer payload is sent; verifyDeveloperPayload returns true for every
		 // purchase.
		 String payLoad = "";
		 
		 mHelper.launchPurchaseFlow(
				   UnityPlayer.currentActivity,
				   itemSKU, RC_REQUEST, mPurchaseFinishedListener, payLoad);
	}
	
	
	
	
	public void Consume(final String itemSKU)
	{
		Message msg = mHandler.obtainMessage(InAppBillingManagerHandler.CONSUME);
		Bundle data = new Bundle();
		data.putString("itemSKU", itemSKU);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	// 마지막으로 구매한 아이템을 소모 (itemSKU 는 사용하지 않음)
	private void consume(final String itemSKU)
	{
		if(currentPurchase2Buy == null)
		{
		}
		mHelper.consumeAsync(currentPurchase2Buy, mConsumeFinishedListener);
		
	}
	
	
	
	/**
	 * Sends the JSON stored by the last successful inventory query.
	 */
	private void InventoryCompleteSync()
	{
		UnityPlayer.UnitySendMessage(UNITY_OBJ, "InventoryCompleteSyncCallback", syncResultStr);
	}
	 
	 /**
	  * Example: GetJsonString(-30, "x") returns an object with Result -30 and message "x"; a JSON
	  * error is printed and whatever was put so far is returned.
	  */
	 public String GetJsonString(int errorCode, String msg)
	 {
		 JSONObject resultJsonObject = new JSONObject();
		try {
			resultJsonObject.put("Result", errorCode);
			resultJsonObject.put("message", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultJsonObject.toString();
		
	 }
	 
	 /**
	  * GetJsonString(10) returns an object whose only key is Result, with value 10.
	  */
	 public String GetJsonString(int errorCode)
	 {
		 JSONObject resultJsonObject = new JSONObject();
		try {
			resultJsonObject.put("Result", errorCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultJsonObject.toString();
		
	 }
	 
	boolean verifyDeveloperPayload(Purchase p) 
	{ 
	
	    return true; 

	}
	
	 
	 
	 // 메인 루퍼에서 메시지를 처리하는 핸들러
    final public class InAppBillingManagerHandler  extends Handler{
        
		/**
		 * Message codes for handleMessage: INIT carries name and productCodeJson in the Bundle,
		 * while the other handled codes carry itemSKU.
		 */
		public static final int INIT = 100;
		public static final int SYNC = 101;
		public static final int CONSUME = 102;
		public static final int BUY = 103;
		public static final int INVENTORYCONSUME = 104;
        
        public InAppBillingManagerHandler(Looper looper)
        {
            super(looper);
        }
        public void handleMessage(Message msg)
        {
        	Bundle data;
            // Codes without a case are ignored.
            switch(msg.what){
            	
            	case INIT:
            		data = msg.getData();
            		String name = data.getString("name");
            		String productCodeJson = data.getString("productCodeJson");
            		init(name, productCodeJson);
            		break;
            	case CONSUME:
            		consume(msg.getData().getString("itemSKU"));
            		break;
            	case BUY:
            		buy(msg.getData().getString("itemSKU"));
            		break;
            	case INVENTORYCONSUME:
            		inventoryConsume(msg.getData().getString("itemSKU"));
            		break;
            }
        }	
    }
    
    /**
     * Created by the constructor on the main looper, so the public request methods need a
     * constructed instance.
     */
    private InAppBillingManagerHandler mHandler;

}
