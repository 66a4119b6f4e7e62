/*
 * Keeps the payment options a booking can use for one company, each an optional account plus its
 * allowed methods, along with the user's current pick, and tells registered listeners when that
 * pick changes. updateAvailablePaymentOptions rebuilds the options from app settings, the given
 * accounts and a JSON choice map. It restores a pick stored in shared preferences under the
 * company id, then makes sure the selection points at an offered option. The selection helper is
 * an inner class that reads the outer option list through getPaymentMethodsForAccount and fires
 * the outer listeners, so options should be built before a pick is set.
 */
package com.cyridor.app.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.devicetracker.datatypes.BaseAccount;
import com.cyridor.job.requirement.JobFieldRequirement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PaymentMethodManager { 
	private CyriDorAppBase mApp;
	
	/**
	 * An inner-class instance, so it reads this manager's option list and notifies this manager's
	 * listeners.
	 */
	private PaymentMethodSelectionHelper mPaymentMethodHelper = new PaymentMethodSelectionHelper();
	
	/**
	 * Each entry pairs one account with its methods, with a null account meaning personal payment;
	 * when the personal option is built it is added first.
	 */
	private ArrayList<PaymentOption> mAvailablePaymentOptions = new ArrayList<PaymentOption>();
	
	/**
	 * Copy of the accounts last passed to updateAvailablePaymentOptions, minus accounts that got
	 * no method; null until the first update.
	 */
	private ArrayList<BaseAccount> mValidAccounts;
	
	private boolean personalBooking;
	private boolean corporateBooking;
	
	/**
	 * Company id of the last rebuild; updateAvailablePaymentOptions returns early when called
	 * again with this id.
	 */
	private int mCompanyId;
	
	private ArrayList<PaymentMethodListener> mListeners = new ArrayList<PaymentMethodListener>();
	
	/**
	 * Keys are the company id with a suffix appended, so company 42 reads "42account_id" and
	 * "42payment_method".
	 */
	private static String PREFS_PREVIOUS_PAYMENT_METHODS = "previous_payment_methods";
	private static String KEY_ACCOUNT_ID = "account_id";
	private static String KEY_PAYMENT_METHOD = "payment_method";
	
	public PaymentMethodManager(CyriDorAppBase app) {
		mApp = app;
	}

	public void addListener(PaymentMethodListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}
	
	public void clearSelections() {
		// Setting -1 makes the next updateAvailablePaymentOptions call rebuild even for the same
		// company; the option list itself is left as it is.
		mCompanyId = -1;
		
		getPaymentMethodSelectionHelper().clear();
		
		notifyListenersOfUpdate(PaymentMethodUpdate.CLEARED_SELECTED_PAYMENT_METHOD);
	}
	
	/**
	 * Returns null when the list is null or empty; an out-of-range index on a non-empty list
	 * throws from ArrayList.get.
	 */
	public BaseAccount getAccountWithIndex(int index) {
		BaseAccount result = null;
		
		if (mValidAccounts != null && mValidAccounts.size() > 0) {
			result = mValidAccounts.get(index);
		}
		
		return result;
	}
	
	/**
	 * Sums methods over all options, e.g. personal CASH and CARD plus one account with BILL gives
	 * 3.
	 */
	public int getPaymentMethodAmount() {
		int amount = 0;
		
		for (PaymentOption option : mAvailablePaymentOptions) {
			amount += option.getPaymentMethods().size();
		}
		
		return amount;
	}
	
	public int getPaymentMethodAmountForAccount(BaseAccount account) {
		int amount = 0;
		
		for (PaymentOption option : mAvailablePaymentOptions) {
			// Matches by object reference, not mId, so another BaseAccount object with the same id
			// gives 0; a null account matches the personal option.
			if (option.getPaymentAccount() == account) {
				amount = option.getPaymentMethods().size();
				break;
			}
		}
		
		return amount;
	}
	
	/**
	 * Walks values() in declaration order CASH, CARD, BILL, so ordinal 1 gives CARD and a negative
	 * ordinal or one of 3 or more gives null.
	 */
	public PaymentMethod getPaymentMethodForOrdinal(int ordinal) {
		PaymentMethod result = null;
		
		int pos = 0;
		for (PaymentMethod paymentMethod : PaymentMethod.values()) {
			if (pos == ordinal) {
				result = paymentMethod;
				break;
			}
			
			pos++;
		}
		
		return result;
	}
	
	public PaymentMethodSelectionHelper getPaymentMethodSelectionHelper() {
		return mPaymentMethodHelper;
	}

	public ArrayList<PaymentMethod> getPaymentMethodsForAccount(BaseAccount account) {
		ArrayList<PaymentMethod> paymentMethods = null;
		
		for (PaymentOption option : mAvailablePaymentOptions) {
			// Unlike the reference-based lookups, accounts match here by mId; a null account
			// matches only the personal option. The option's own list is returned, so changes to
			// it change the option.
			if (option.getPaymentAccount() == null && account == null || 
				account != null && option.getPaymentAccount() != null && account.mId == option.getPaymentAccount().mId) {
				paymentMethods = option.getPaymentMethods();
				break;
			}
		}
		
		return paymentMethods;
	}
	
	public PaymentOption getPaymentOption(int accountId, PaymentMethod paymentMethod) {
		PaymentOption result = null;
		
		for (PaymentOption option : mAvailablePaymentOptions) {
			// An accountId of 0 selects the personal option; otherwise the first option whose
			// account mId equals accountId and which still offers the method is returned.
			if ( accountId == 0 && option.mPaymentAccount == null ||
					( option.mPaymentAccount != null && option.mPaymentAccount.mId == accountId )) {
				
				if (option.mPaymentMethods.contains(paymentMethod)) {
					result = option;
					break;
				}
			}
		}
		
		return result;
	}
	
	public PaymentMethod getSinglePaymentMethodForAccount(BaseAccount account) {
		PaymentMethod paymentMethod = null;
		
		for (PaymentOption option : mAvailablePaymentOptions) {
			if (option.getPaymentAccount() == account) {
				// Returns the first method left in that option, in the order CASH, CARD, BILL in
				// which they were added; null when no option holds this exact account object.
				paymentMethod = option.getPaymentMethods().get(0);
				break;
			}
		}
		
		return paymentMethod;
	}
	
	public List<BaseAccount> getValidAccounts() {
		return mValidAccounts;
	}
	
	public boolean hasCorporateBooking() {
		return corporateBooking;
	}

	public boolean hasMoreThanOneValidAccount() {
		boolean result = false;
		
		if (mValidAccounts != null && mValidAccounts.size() > 1) {
			result = true;
		}
		
		return result;
	}
	
	public boolean hasPaymentMethodForAccount(PaymentMethod paymentMethod, BaseAccount account) {
		boolean result = false;
		
		for (PaymentOption option : mAvailablePaymentOptions) {
			// Matches by reference, which holds for an account restored through getPaymentOption
			// because it is the option's own object.
			if (option.getPaymentAccount() == account) {
				if (option.getPaymentMethods().contains(paymentMethod)) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	public boolean hasPersonalBooking() {
		return personalBooking;
	}
	
	public void notifyListenersOfUpdate(PaymentMethodUpdate paymentMethodUpdate) {
		// Iterates the live list, so a listener must not add or remove listeners from inside its
		// callback.
		for (PaymentMethodListener listener : mListeners) {
			listener.onPaymentMethodUpdate(paymentMethodUpdate);
		}
	}
	
	public void removeCardPaymentOptions() {
		int pos = 0;
		// The index advances only when the option is kept, because removal shifts the next option
		// into pos. Neither mValidAccounts nor the selection is touched.
		while (pos < mAvailablePaymentOptions.size()) {
			PaymentOption option = mAvailablePaymentOptions.get(pos);
			
			option.getPaymentMethods().remove(PaymentMethod.CARD);
			
			if (option.getPaymentMethods().size() == 0) {
				mAvailablePaymentOptions.remove(pos);
			} else {
				pos++;
			}
		}
	}
	
	public void removeListeners(PaymentMethodListener listener) {
		mListeners.remove(listener);
	}
	
	/**
	 * Rebuilds only when companyId differs from the last call; the same id returns at once even if
	 * the other arguments changed. The order is: build options, restore the saved pick, filter by
	 * choices, fall back to personal cash, then select the first option unless the restored pick is
	 * still offered.
	 */
	public void updateAvailablePaymentOptions(int companyId, JSONObject choices, boolean cardAllowed, ArrayList<BaseAccount> accounts) {
		if (mCompanyId == companyId) {
			return;
		}
		
		mCompanyId = companyId;
		
		// Copied so the removals below leave the caller's list unchanged, and iterating accounts
		// while removing from the copy is allowed.
		mValidAccounts = new ArrayList<BaseAccount>(accounts);		
		
		getPaymentMethodSelectionHelper().clear();
		
		personalBooking = false;
		corporateBooking = false;
		
		mAvailablePaymentOptions.clear();
		
		// When added, the personal option sits at index 0 and becomes the default pick below.
		if (!CyriDorAppSettings.accountBookingDisablePersonal) {
			personalBooking = true;
			PaymentOption personalPaymentOption = new PaymentOption();
			personalPaymentOption.addPaymentMethod(PaymentMethod.CASH);
			
			if (cardAllowed) {
				personalPaymentOption.addPaymentMethod(PaymentMethod.CARD);
			}
			
			mAvailablePaymentOptions.add(personalPaymentOption);
		}
		
		if (!CyriDorAppSettings.accountBookingDisable) {
			for (BaseAccount account : accounts) {
				PaymentOption option = new PaymentOption(account);
				
				if (!CyriDorAppSettings.accountBookingDisableDirect) {
					option.addPaymentMethod(PaymentMethod.CASH);
					
					if (cardAllowed) {
						option.addPaymentMethod(PaymentMethod.CARD);
					}
				}
				
				// BILL is offered only to accounts whose mPayWhen is PAYWHEN_BILLED.
				if (!CyriDorAppSettings.accountBookingDisableBilled && account.mPayWhen == BaseAccount.PAYWHEN_BILLED) {
					option.addPaymentMethod(PaymentMethod.BILL);
				}
				
				// An account with no method is dropped from mValidAccounts; corporateBooking turns
				// true once any account option is kept, even if the choices filter removes it
				// later.
				if (option.getPaymentMethods().size() > 0) {
					mAvailablePaymentOptions.add(option);
					
					corporateBooking = true;
				} else {
					mValidAccounts.remove(account);
				}
			}
		}
		
		SharedPreferences prefs = mApp.getSharedPreferences(PREFS_PREVIOUS_PAYMENT_METHODS, Context.MODE_PRIVATE);
		
		// Both values are -1 when nothing is stored for this company, which skips the restore.
		int previousAccountId = prefs.getInt(Integer.toString(mCompanyId) + KEY_ACCOUNT_ID, -1);
		int previousPaymentMethod = prefs.getInt(Integer.toString(mCompanyId) + KEY_PAYMENT_METHOD, -1);
		
		if (previousAccountId > -1 && previousPaymentMethod > -1) {
			PaymentMethod paymentMethod = getPaymentMethodForOrdinal(previousPaymentMethod);

			if (paymentMethod != null) {
				PaymentOption option = getPaymentOption(previousAccountId, paymentMethod);
				
				// The saved pick is restored only if an option still offers that method for that
				// account id. setAccount may choose its own method, and the following
				// setPaymentMethod overrides it with the saved one.
				if (option != null) {
					getPaymentMethodSelectionHelper().setAccount(option.getPaymentAccount());
					getPaymentMethodSelectionHelper().setPaymentMethod(paymentMethod);
				}
			}
		}
		
		// Keys "0", "10" and "20" hold the switch for CASH, BILL and CARD, each an object with a
		// boolean "choice". For example, {"0":{"choice":true},"20":{"choice":false}} leaves the
		// personal option with CASH only.
		if (choices != null) {
			int i = 0;
			
			while (i < mAvailablePaymentOptions.size()) {
				PaymentOption paymentOption = mAvailablePaymentOptions.get(i);
				ArrayList<PaymentMethod> paymentMethods = paymentOption.getPaymentMethods();
				
				int pos = 0;
				while (pos < paymentMethods.size()) {
					PaymentMethod paymentMethod = paymentMethods.get(pos);	
					
					try {
						switch (paymentMethod) {
							case CASH : 
								if (!choices.getJSONObject(Integer.toString(0)).getBoolean("choice")) {
									// continue skips pos++ because removing shifts the next method
									// into pos.
									paymentMethods.remove(pos);	
									continue;
								}
								
								break;
							
							case BILL : 
								if (!choices.getJSONObject(Integer.toString(10)).getBoolean("choice")) {
									paymentMethods.remove(pos);	
									continue;
								}
								
								break;
								
							case CARD : 
								if (!choices.getJSONObject(Integer.toString(20)).getBoolean("choice")) {
									paymentMethods.remove(pos);	
									continue;
								}
								
								break;
							
							default :
								break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
	
					pos++;
				}
				
				if (paymentMethods.size() == 0) {
					mAvailablePaymentOptions.remove(i);
				} else {
					i++;
				}
			}
		}
		
		if (mAvailablePaymentOptions.size() == 0) {
			// Fall back to personal cash payment if nothing seems available.
			personalBooking = true;
			PaymentOption personalPaymentOption = new PaymentOption();
			personalPaymentOption.addPaymentMethod(PaymentMethod.CASH);
			mAvailablePaymentOptions.add(personalPaymentOption);
		}
		
		if (mAvailablePaymentOptions.size() > 0) {
			PaymentOption firstPaymentOption = mAvailablePaymentOptions.get(0);
			PaymentMethod restoredPaymentMethod = getPaymentMethodSelectionHelper().getPaymentMethod();
			
			// The restored pick stays only if its method is still in the restored account's option
			// after filtering. Otherwise the first option and its first method are chosen, such as
			// personal CASH.
			if (firstPaymentOption != null && (restoredPaymentMethod == null
					|| !hasPaymentMethodForAccount(restoredPaymentMethod, getPaymentMethodSelectionHelper().getAccount()))) {
				// setAccount already notifies listeners and may pick a method, which the next line
				// replaces.
				getPaymentMethodSelectionHelper().setAccount(firstPaymentOption.getPaymentAccount());
				getPaymentMethodSelectionHelper().setPaymentMethod(firstPaymentOption.getPaymentMethods().get(0));
			}
		} else {
			getPaymentMethodSelectionHelper().clear();
		}
		
		// Listeners can get several UPDATED events per rebuild, because the setters above also
		// notify.
		notifyListenersOfUpdate(PaymentMethodUpdate.UPDATED_SELECTED_PAYMENT_METHOD);
	}
	
	private PaymentOption getOptionWithAccount(BaseAccount account) {
		PaymentOption result = null;
		
		for (PaymentOption option : mAvailablePaymentOptions) {
			// Matches by reference and returns null when no option holds this exact account.
			if (option.getPaymentAccount() == account) {
				result = option;
				break;
			}
		}
		
		return result;
	}
	
	public static enum PaymentMethod { CASH, CARD, BILL };
	public enum PaymentMethodUpdate { UPDATED_SELECTED_PAYMENT_METHOD, CLEARED_SELECTED_PAYMENT_METHOD };
	
	/**
	 * Groups one account, or null for personal payment, with the methods it may use.
	 */
	public class PaymentOption {
		private BaseAccount mPaymentAccount;
		private ArrayList<PaymentMethod> mPaymentMethods = new ArrayList<PaymentMethod>();
		
		public PaymentOption() {
			this(null);
		}
		
		public PaymentOption(BaseAccount paymentAccount) {
			mPaymentAccount = paymentAccount;
		}
		
		public void addPaymentMethod(PaymentMethod paymentMethod) {
			// Duplicates are ignored, so each method appears at most once in an option.
			if (!mPaymentMethods.contains(paymentMethod)) {
				mPaymentMethods.add(paymentMethod);
			}
		}
		
		public BaseAccount getPaymentAccount() {
			return mPaymentAccount;
		}
		
		public ArrayList<PaymentMethod> getPaymentMethods() {
			return mPaymentMethods;
		}
		
		public boolean hasPaymentMethod(PaymentMethod paymentMethod) {
			boolean result = false;
			
			for (PaymentMethod currentPaymentMethod : mPaymentMethods) {
				if (currentPaymentMethod.equals(paymentMethod)) {
					result = true;
					break;
				}
			}
			
			return result;
		}
		
		/**
		 * True only for account options; the personal option has a null account.
		 */
		public boolean isAccountPayment() {
			boolean isValidPaymentMethod = false;
			
			if (mPaymentAccount != null) {
				isValidPaymentMethod = true;
			}
			
			return isValidPaymentMethod;
		}
	}
	
	/**
	 * Holds the current account, method and an optional extra object; every setter notifies the
	 * manager's listeners.
	 */
	public class PaymentMethodSelectionHelper {
		private BaseAccount account = null;
		private PaymentMethod paymentMethod = null;
		private Object extra = null;
		
		public PaymentMethodSelectionHelper() {
			
		}
		
		/**
		 * Leaves extra unchanged and notifies no one.
		 */
		public void clear() {
			account = null;
			
			paymentMethod = null;
		}

		public BaseAccount getAccount() {
			return account;
		}
		
		public Object getExtra() {
			return extra;
		}
		
		public PaymentMethod getPaymentMethod() {
			return paymentMethod;
		}
		
		/**
		 * Looks the account up by mId. If its option offers BILL, BILL is chosen. Otherwise the
		 * current method is kept if still supported, or replaced by the last supported one, so
		 * CASH and CARD gives CARD. An account with no option gets CASH.
		 */
		public void setAccount(BaseAccount account) {
			this.account = account;
			
			ArrayList<PaymentMethod> supportedPaymentMethods = null;
			supportedPaymentMethods = getPaymentMethodsForAccount(account);
			
			if (supportedPaymentMethods != null && supportedPaymentMethods.contains(PaymentMethod.BILL)) {
				paymentMethod = PaymentMethod.BILL;
			} else {
				boolean isContained = false;
				
				if (supportedPaymentMethods != null) {
					for (PaymentMethod supportedPaymentMethod : supportedPaymentMethods) {
						if (supportedPaymentMethod.equals(paymentMethod)) {
							isContained = true;
							break;
						}
					}
				}
				
				if (!isContained) {
					if (supportedPaymentMethods != null && supportedPaymentMethods.size() > 0) {
						paymentMethod = null;
						
						// Selects the last supported payment method
						for (PaymentMethod supportedPaymentMethod : supportedPaymentMethods) {
							paymentMethod = supportedPaymentMethod;
						}
					} else {
						paymentMethod = PaymentMethod.CASH;
					}
				}
			}
			
			
			notifyListenersOfUpdate(PaymentMethodUpdate.UPDATED_SELECTED_PAYMENT_METHOD);
		}
		
		public void setExtra(Object value) {
			extra = value;
		}
		
		public void setPaymentMethod(PaymentMethod value) {
			setPaymentMethod(value, null);
		}
		
		/**
		 * Notifies even when the value is unchanged; extra is overwritten, null from the
		 * one-argument form.
		 */
		public void setPaymentMethod(PaymentMethod value, Object extra) {
			this.paymentMethod = value;
			
			this.extra = extra;

			// Choosing BILL clears the booking manager's selected voucher and e-ticket code.
			if (PaymentMethod.BILL.equals(this.paymentMethod)) {
				mApp.getBookingManager().clearSelectedVoucher();
				mApp.getBookingManager().setEticketCode(null);
			}
			
			notifyListenersOfUpdate(PaymentMethodUpdate.UPDATED_SELECTED_PAYMENT_METHOD);
		}
	}
	
	public interface PaymentMethodListener {
		public void onPaymentMethodUpdate(PaymentMethodUpdate paymentMethodUpdate);
	}
	
	public static class ExtraDataRequirements {
		public JobFieldRequirement costCode;
		public JobFieldRequirement reference;
		public JobFieldRequirement project;
		
		public ExtraDataRequirements() {
	
		}
		
		/**
		 * True when any one of the three requirements is set.
		 */
		public boolean hasRequirements() {
			boolean result = false;
			
			if (reference != null) {
				result = true;
			}
			
			if (project != null) {
				result = true;
			}
			
			if (costCode != null ) {
				result = true;
			}
			
			return result;
		}
		
		public static ExtraDataRequirements getRequirements(BaseAccount account) {
			ExtraDataRequirements extraDataRequirements = new ExtraDataRequirements();
			
			if(account!=null&&account.mReqs!=null)
			{
			for (int i = 0; i < account.mReqs.size(); i++) {
				try {
					JobFieldRequirement req = (JobFieldRequirement) account.mReqs.get(i);
					
					// "extra.acc_extra.cost_code" splits into "extra", "acc_extra" and "cost_code"
					// and sets costCode. A later requirement with the same name overwrites an
					// earlier one, and other names are ignored.
					if (req.mField.startsWith("extra.acc_extra.")) {
						String[] parts = req.mField.split("\\.");
						
						if (parts[2].equals("cost_code")) {
							extraDataRequirements.costCode = req;
						} else if (parts[2].equals("project")) {
							extraDataRequirements.project = req;
						} else if (parts[2].equals("reference")) {
							extraDataRequirements.reference = req;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			}
			return extraDataRequirements;
		}
	}
}
