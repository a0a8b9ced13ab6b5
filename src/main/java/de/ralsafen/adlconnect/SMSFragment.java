/*
 * Shows the message inbox held in Data as a scrolling list of cards and lets the user reply to,
 * delete or compose SMS and email messages. smsRefresh rebuilds every card from Data on each start
 * and after each change, first calling smsMarkAllAsRead, which, while MainActivity.inboxSerial
 * equals adlInboxSerial, marks unread entries, bumps inboxSerial, saves and refreshes again. The
 * constructor registers the instance in the static MainActivity.smsFragment, which smsRefresh and
 * SMSView use to reach it. composeDialogShow builds the compose dialog and keeps it and its type
 * in fields, so onActivityResult can fill in a recipient picked from the contacts. Sending turns
 * the form into a text command for WLAN.sendMessageAction, in one of two formats chosen by
 * MainActivity.adlSoftwareComVersion.
 */
package de.ralsafen.adlconnect;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.ActionMenuItemView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SMSFragment extends Fragment
{
	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * Passes the section number through the arguments Bundle, which Android keeps when it
	 * re-creates the fragment, rather than through a constructor parameter.
	 */
	public static SMSFragment newInstance(int sectionNumber)
	{
		SMSFragment fragment = new SMSFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Each new instance, including one re-created by the system, replaces the static
	 * MainActivity.smsFragment reference, so code reaching the fragment through it gets the most
	 * recently constructed one.
	 */
	public SMSFragment()
	{
		MainActivity.smsFragment = this;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Needed so that onCreateOptionsMenu is called and the compose and delete-all items
		// appear.
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.sms_main, container, false);
		return rootView;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onStart()
	{
		super.onStart();
		// Rebuilds the list each time the fragment starts, so changes made to Data while it was
		// hidden show up.
		smsRefresh();
	}
	
	/**
	 * Discards and rebuilds every view in sms_scroll_view from Data, and does nothing while the
	 * fragment has no view yet. It runs on start, after deletes and from smsMarkAllAsRead, which
	 * may call it once more before this call goes on to clear and rebuild the list itself.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void smsRefresh()
	{
		MainActivity.smsFragment.updateActionMenu();
		final View rootView = getView();
		if (rootView != null)
		{
			// Runs before the list is built so unread entries are already marked and saved; the
			// serial bump inside it keeps the nested refresh from marking again.
			smsMarkAllAsRead();
			LinearLayout view = (LinearLayout) rootView.findViewById(R.id.sms_scroll_view);
			view.removeAllViews();

			// The screen width in pixels sizes the cards and places the buttons by left margin,
			// since each card is a RelativeLayout with absolute offsets.
			Point size = new Point();
			getActivity().getWindowManager().getDefaultDisplay().getSize(size);
			int screenWidth = size.x;

			// An empty inbox gets a single disabled placeholder field instead of cards.
			if (Data.dataInboxCount() == 0)
			{
				EditText editText = new EditText(rootView.getContext());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins((int) (10 * MainActivity.DP), (int) (10 * MainActivity.DP), (int) (10 * MainActivity.DP), (int) (10 * MainActivity.DP));
				lp.width = (screenWidth - (int) (20 * MainActivity.DP));
				lp.weight = 1;
				editText.setLayoutParams(lp);
				editText.setText("Inbox empty");
				editText.setBackgroundColor(0xffffffff);
				editText.setTextColor(0xff000000);
				editText.setEnabled(false);
				GradientDrawable shape = new GradientDrawable();
				shape.setColor(0xffffffff);
				editText.setBackground(shape);
				view.addView(editText);
			}
			else
			{
				for (int i = 0; i < Data.dataInboxCount(); i++)
				{
					int inOut = Data.dataInboxGetInOut(i);
					RelativeLayout relativeLayout = new RelativeLayout(rootView.getContext());

					GradientDrawable shape = new GradientDrawable();
					// inOut 0 is drawn white and labelled From:, any other value blue and labelled
					// To:.
					if (inOut == 0)
						shape.setColor(0xffffffff);
					else
						shape.setColor(0xff21b3ff);
					relativeLayout.setBackground(shape);

					// Offsets in dp, scaled by MainActivity.DP for every margin; they move on as
					// each field is placed.
					int intYOff = 5;
					int intXOff = 5;
					// Fields are not zero-padded and the stored year is an offset from 2000: day
					// 5, month 3, year 24, hour 9, minute 7 give 5.3.2024 9:7.
					String date = Data.dataInboxGetDay(i) + "." + Data.dataInboxGetMonth(i) + "." + (Data.dataInboxGetYear(i) + 2000) + " " + Data.dataInboxGetHour(i) + ":" + Data.dataInboxGetMinute(i);
					EditText editText = new EditText(rootView.getContext());
					editText.setText(date);
					editText.setBackgroundColor(0);
					editText.setTextColor(0xff000000);
					editText.setEnabled(false);
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rlp.setMargins((int) (intXOff * MainActivity.DP), (int) (intYOff * MainActivity.DP), (int) (0 * MainActivity.DP), (int) (0 * MainActivity.DP));
					rlp.width = ((int) (150 * MainActivity.DP));
					editText.setLayoutParams(rlp);
					relativeLayout.addView(editText);

					// Phones stack the address under the date (y 5 becomes 40), other devices put
					// it beside the date (x 5 becomes 155); the body then lands at y 75 or y 40.
					if (MainActivity.isPhone())
						intYOff += 35;
					else
						intXOff += 150;

					String from = Data.dataInboxGetAddress(i);
					editText = new EditText(rootView.getContext());
					editText.setText((inOut == 0 ? "From: " : "To: ") + from);
					editText.setBackgroundColor(0);
					editText.setTextColor(0xff000000);
					editText.setEnabled(false);
					rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rlp.setMargins((int) (intXOff * MainActivity.DP), (int) (intYOff * MainActivity.DP), 0, 0);
					// Ends the address field exactly where the reply button starts, at screenWidth
					// minus 135 dp, whatever intXOff is.
					rlp.width = (int)(screenWidth-intXOff*MainActivity.DP-135*MainActivity.DP);
					editText.setLayoutParams(rlp);
					relativeLayout.addView(editText);
					intYOff += 35;

					String body = Data.dataInboxGetBody(i);
					editText = new EditText(rootView.getContext());
					editText.setText(body);
					editText.setBackgroundColor(0);
					editText.setTextColor(0xff000000);
					editText.setEnabled(false);
					rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rlp.setMargins((int) (5 * MainActivity.DP), (int) (intYOff * MainActivity.DP), 0, 0);
					rlp.width = (screenWidth - (int) (40 * MainActivity.DP));
					editText.setLayoutParams(rlp);
					relativeLayout.addView(editText);

					ImageButton bt = new ImageButton(rootView.getContext());
					bt.setImageResource(R.drawable.reply);
					bt.setBackgroundColor(0);
					rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					// Left margins in pixels put both buttons at the card's right side: reply at
					// 135 dp and delete at 75 dp short of the screen width.
					rlp.setMargins(screenWidth-(int)(135*MainActivity.DP), (int) (0 * MainActivity.DP), 0, 0);
					bt.setLayoutParams(rlp);
					relativeLayout.addView(bt);

					// Copies i into a final local because the listener runs later and must keep
					// this card's index.
					final int replyIndex = i;
					bt.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							String recipient = Data.dataInboxGetAddress(replyIndex);
							// A leading + makes the entry a phone number and opens the SMS
							// composer (type 0); anything else opens the email composer (type 1).
							if (recipient.startsWith("+"))
								composeDialogShow(recipient,0);
							else
								composeDialogShow(recipient,1);
						}
					});
					
					bt = new ImageButton(rootView.getContext());
					bt.setImageResource(R.drawable.delete_white);
					bt.setBackgroundColor(0);
					rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rlp.setMargins(screenWidth-(int)(75*MainActivity.DP), (int) (3 * MainActivity.DP), 0, 0);
					bt.setLayoutParams(rlp);
					relativeLayout.addView(bt);

					final int deleteIndex = i;
					bt.setOnClickListener(new View.OnClickListener()
					{
						@Override 
						public void onClick(View v)
						{
							new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("Delete?").setMessage("Really delete this message?").setPositiveButton("Delete", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												// Deletes by the index captured when the card was
												// built; the immediate smsRefresh rebuilds all cards
												// so captured indices match the data again. Raising
												// inboxSerial also parts it from adlInboxSerial if
												// they were equal, so smsMarkAllAsRead skips its
												// pass on that refresh.
												Data.dataInboxDelete(deleteIndex);
												MainActivity.inboxSerial++;
												Data.dataInboxWrite();
												smsRefresh();
											}
										}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
											}
										})

									.setIcon(android.R.drawable.ic_dialog_alert).show();

						}
					});	

					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					llp.setMargins((int) (10 * MainActivity.DP), (int) (10 * MainActivity.DP), (int) (10 * MainActivity.DP), (int) (10 * MainActivity.DP));
					llp.weight = 1;
					relativeLayout.setLayoutParams(llp);
					view.addView(relativeLayout);
				}
			}
		}
	}

	/**
	 * Acts only while inboxSerial equals adlInboxSerial. It marks every unread entry and, if any
	 * changed, sets inboxSerial one past adlInboxSerial, saves and refreshes; the serials then
	 * differ, so the nested refresh's call here does nothing and the recursion stops after one
	 * level.
	 */
	public void smsMarkAllAsRead()
	{
		if (MainActivity.inboxSerial == MainActivity.adlInboxSerial)
		{
			int changeCount=0;
			for (int i = 0; i < Data.dataInboxCount(); i++)
			{
				if (Data.dataInboxGetRead(i) == 0)
				{
					Data.dataInboxMarkAsRead(i);
					changeCount++;
				}
			}

			if (changeCount > 0)
			{
				MainActivity.inboxSerial = MainActivity.adlInboxSerial + 1;
				Data.dataInboxWrite();
				smsRefresh();
			}
		}
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
        inflater.inflate(R.menu.sms_menu, menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = true;
		switch (item.getItemId())
		{

			case R.id.menu_sms_compose_sms:
				// The SMS composer starts with a bare + in the recipient field, the email composer
				// with an empty one.
				composeDialogShow("+",0);
				return retVal;
			case R.id.menu_sms_compose_email:
				composeDialogShow("",1);
				return retVal;
			case R.id.menu_sms_deleteall:
				new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("Delete All?").setMessage("Really delete all messages?").setPositiveButton("Delete", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// Zeroes only the first slot of Data.inboxData instead of
									// deleting entries one by one; saving and refreshing then
									// persist and redraw the result.
									Data.inboxData[0] = 0;
									MainActivity.inboxSerial++;
									Data.dataInboxWrite();
									smsRefresh();
								}
							}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
								}
							})

						.setIcon(android.R.drawable.ic_dialog_alert).show();
				return retVal;
			default:
				return super.onOptionsItemSelected(item);
		}
    }

	/**
	 * Most recently shown compose dialog and its type (0 SMS, 1 email); onActivityResult reads
	 * both to fill in a picked contact, so opening a new dialog changes the target of any pending
	 * pick.
	 */
	Dialog composeDialog;
	int composeDialogType;

	/**
	 * Builds a fresh dialog on each call, choosing phone or tablet layout and size, SMS or email
	 * labels and the recipient keyboard from type, then wires the phone book, send, cancel and
	 * character counter controls.
	 */
	void composeDialogShow(String recipient,int type)
	{
		composeDialog = new Dialog(getActivity());
		composeDialogType = type;

		if (MainActivity.isPhone())
			composeDialog.setContentView(R.layout.sms_compose_phone);
		else
			composeDialog.setContentView(R.layout.sms_compose_tablet);
		if (type == 0)
		{
			composeDialog.setTitle("Compose SMS");
			((TextView) composeDialog.findViewById(R.id.smsComposeBodyLabel)).setText("SMS Text (0/160)");
			((TextView) composeDialog.findViewById(R.id.smsComposeButtonSend)).setText("Send SMS");
		}
		else
		{
			composeDialog.setTitle("Compose Email");
			((TextView) composeDialog.findViewById(R.id.smsComposeBodyLabel)).setText("Email Text (0/160)");
			((TextView) composeDialog.findViewById(R.id.smsComposeButtonSend)).setText("Send Email");
		}

		composeDialog.getWindow().setBackgroundDrawableResource(R.color.applicationBG);
		if (MainActivity.isPhone())
			composeDialog.getWindow().setLayout((int) (310 * MainActivity.DP), (int) (320 * MainActivity.DP));
		else
			composeDialog.getWindow().setLayout((int) (660 * MainActivity.DP), (int) (400 * MainActivity.DP));

		composeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		((EditText) composeDialog.findViewById(R.id.smsComposeRecipient)).setText(recipient);
		if (type == 0)
			((EditText) composeDialog.findViewById(R.id.smsComposeRecipient)).setInputType(InputType.TYPE_CLASS_PHONE);
		else
			((EditText) composeDialog.findViewById(R.id.smsComposeRecipient)).setInputType(InputType.TYPE_CLASS_TEXT);

		((Button) composeDialog.findViewById(R.id.smsComposeButtonPhoneBook)).setOnClickListener(new View.OnClickListener() 
				{
                    public void onClick(View v)
					{

						Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						// The picked contact comes back to this fragment's onActivityResult under
						// request code PICK_CONTACT.
						startActivityForResult(intent, PICK_CONTACT);
					}
				});

		((Button) composeDialog.findViewById(R.id.smsComposeButtonSend)).setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v)
					{
						String to = ((EditText) composeDialog.findViewById(R.id.smsComposeRecipient)).getText().toString();
						// Uses the type parameter captured when the dialog was built, not the
						// composeDialogType field.
						if (type == 0)
						{
							int toLength = to.length();
							// Drops every character except + and digits; i-- re-examines the
							// position the removal shifted left. A + in the middle is kept.
							for (int i = 0; i < to.length(); i++)
							{
								char c = to.charAt(i);
								if (!(c == '+') && !(c >= '0' && c <= '9'))
								{
									to = to.substring(0, i) + to.substring(i + 1);
									i--;
								}
							}
							if (!to.startsWith("+"))
								to = "+" + to;
							// Only lengths are compared, and after a prompt the user must press
							// Send again. For 0171 234-567 (12 chars) the result +0171234567 has
							// 11, so the correction is shown and nothing is sent; for 0171 2345678
							// (12) the dropped space and added + cancel out and +01712345678 goes
							// on without a prompt.
							if (toLength != to.length())
							{
								((EditText) composeDialog.findViewById(R.id.smsComposeRecipient)).setText(to);
								new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("Wrong Phone Number Format").setMessage("The phone number must start with a + and contain only digits thereafter. The number has been corrected. Please verify and try again.").setPositiveButton("Ok", new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int whichButton)
										{

										}
									}).show();
								return;
							}
							else if (to.length() <= 6)
							{
								((EditText) composeDialog.findViewById(R.id.smsComposeRecipient)).setText(to);
								// Numbers of six characters or fewer, + included, are refused:
								// +12345 fails, +123456 passes.
								new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("Phone number too short").setMessage("The phone number you did enter appears to be too short. Please enter the full number including + and the country code.").setPositiveButton("Ok", new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int whichButton)
										{

										}
									}).show();
								return;
							}
						}
						
						String body = ((EditText) composeDialog.findViewById(R.id.smsComposeBody)).getText().toString();
						// An empty body is sent as a single space.
						if (body.length() == 0)
							body = " ";

						// Older device firmware: email goes out as an SMS to a fixed number, with the address put before the text
						if (MainActivity.adlSoftwareComVersion <= 22 && type == 1)
						{
							body = String.format("%s %s",to,body);
							to = "+999000";
						}
						
						// The cut comes after the address prefix, so on older firmware the address
						// counts toward the 160 characters.
						if (body.length() > 160)
							body = body.substring(0, 160);
						// The length field counts Java chars of the already cut body: body Hello
						// to +1234567 gives SEND:SMS,+1234567,5 then a newline and Hello, and on
						// newer firmware SEND:MSG,0,+1234567,5 with the same body line.
						if (MainActivity.adlSoftwareComVersion <= 22)
						{
							String msg = String.format("SEND:SMS,%s,%d\n%s", to, body.length(), body);
							WLAN.sendMessageAction(msg);
						}
						else
						{
							String msg = String.format("SEND:MSG,%d,%s,%d\n%s",type,to, body.length(), body);
							WLAN.sendMessageAction(msg);
						}
						((EditText) composeDialog.findViewById(R.id.smsComposeRecipient)).setText("+");
						((EditText) composeDialog.findViewById(R.id.smsComposeBody)).setText("");
						if (type == 0)
							((TextView) composeDialog.findViewById(R.id.smsComposeBodyLabel)).setText("SMS Text (0/160)");
						else
							((TextView) composeDialog.findViewById(R.id.smsComposeBodyLabel)).setText("Email Text (0/160)");
						composeDialog.dismiss();

						new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("Sending Message").setMessage("Your message will be transmitted to the ADL device. You can follow the sending process at the bottom of the Download page.").setPositiveButton("Ok", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{

								}
							}).show();
					}
				});

		((Button) composeDialog.findViewById(R.id.smsComposeButtonCancel)).setOnClickListener(new View.OnClickListener() 
				{
		
					public void onClick(View v)
					{
						composeDialog.dismiss();
					}
				});

		((EditText) composeDialog.findViewById(R.id.smsComposeBody)).addTextChangedListener(new TextWatcher() 
				{
					// Shows the body length against 160 on each edit; input is not capped here,
					// the cut to 160 happens only when sending.
					public void afterTextChanged(Editable s)
					{
						int length = ((EditText) composeDialog.findViewById(R.id.smsComposeBody)).getText().length();
						if (type == 0)
							((TextView) composeDialog.findViewById(R.id.smsComposeBodyLabel)).setText("SMS Text (" + length + "/160)");
						else
							((TextView) composeDialog.findViewById(R.id.smsComposeBodyLabel)).setText("Email Text (" + length + "/160)");
					}


					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{ 
					}


					public void onTextChanged(CharSequence s, int start, int before, int count)
					{

					}
				});
		composeDialog.show();
	}



	/**
	 * Request code tying the contact picker launched from the compose dialog to the branch below.
	 */
	static final int PICK_CONTACT = 1;
	/**
	 * Handles only PICK_CONTACT with RESULT_OK. The picked contact fills the recipient of the
	 * current composeDialog with the first phone number row (SMS) or first email row (email),
	 * chosen by composeDialogType; a contact without one gets an alert. Any exception is logged
	 * and dropped, leaving the field as it was.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		super.onActivityResult(reqCode, resultCode, data);
		Cursor c = null, phones = null, emails = null;
		switch (reqCode)
		{
			case PICK_CONTACT:
			if (resultCode == Activity.RESULT_OK)
			{
				try
				{
					Uri contactData = data.getData();
					if (contactData != null)
					{
						// managedQuery ties this cursor to the activity's lifecycle, which is why
						// only phones and emails are closed in the finally block.
						c = MainActivity.mainActivity.managedQuery(contactData, null, null, null, null);
						if (c != null)
						{
							if (c.moveToFirst())
							{
								String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
								if (composeDialogType == 0)
								{
									String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
									if (hasPhone.equalsIgnoreCase("1"))
									{
										String cnr = null;
										phones = MainActivity.mainActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]
																									  { id }, null);
										phones.moveToFirst();
										if (phones.getCount() > 0)
										{
											cnr = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
											String nbr = "";
											// Keeps only + and digits, so +49 (30) 1234 becomes
											// +49301234; unlike the send check, no + is added
											// here.
											for (int i = 0; i < cnr.length(); i++)
											{
												if (cnr.charAt(i) == '+' || (cnr.charAt(i) >= '0' && cnr.charAt(i) <= '9'))
													nbr += cnr.substring(i, i + 1);
											}
											if(composeDialog!=null)
											((TextView)composeDialog.findViewById(R.id.smsComposeRecipient)).setText(nbr);
											// Leaves the switch; the finally block still closes
											// the cursors.
											break;
										}
										else
										{
											new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("No Phone Number").setMessage("There is no phone number for the contact you selected.").setPositiveButton("Ok", new DialogInterface.OnClickListener()
												{
													public void onClick(DialogInterface dialog, int whichButton)
													{

													}
												}).show();
										}
									}
									else
									{
										new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("No Phone Number").setMessage("There is no phone number for the contact you selected.").setPositiveButton("Ok", new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int whichButton)
												{

												}
											}).show();
									}
								}
								else
								{
									boolean noEmailMsg = true;
									// emails stays null when there is no activity or resolver,
									// which falls through to the no-address alert.
									if (MainActivity.mainActivity != null && MainActivity.mainActivity.getContentResolver() != null)
										emails = MainActivity.mainActivity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]
																									  { id }, null);
									if (emails != null && emails.moveToFirst() && emails.getCount() > 0)
									{
										String adr = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
										if (adr != null)
										{
											if (composeDialog != null)
											{
												((TextView) composeDialog.findViewById(R.id.smsComposeRecipient)).setText(adr);
												// The alert is suppressed only once an address was
												// actually put into an open dialog.
												noEmailMsg = false;
											}
										}
									}
									if (noEmailMsg)
									{
										new AlertDialog.Builder(MainActivity.mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("No Email Address").setMessage("There is no email address for the contact you selected.").setPositiveButton("Ok", new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int whichButton)
												{

												}
											}).show();
									}
								}
							}
						}
					}
				}
				catch (Exception exc)
				{
					Log.i("", "", exc);
				}
				finally
				{
					if (phones != null)
						phones.close();
					if (emails != null)
						emails.close();
				}
			}
			break;
		}
	}

	/**
	 * Restyles each of the three menu items whose view currently exists in the activity; items not
	 * laid out as views are skipped. SMSView calls this on every draw, so the style is reapplied
	 * whenever that view draws.
	 */
	void updateActionMenu()
	{
		if (getActivity() != null && getActivity().findViewById(R.id.menu_sms_deleteall) != null)
			updateActionMenuItem(getActivity().findViewById(R.id.menu_sms_deleteall));
		if (getActivity() != null && getActivity().findViewById(R.id.menu_sms_compose_sms) != null)
			updateActionMenuItem(getActivity().findViewById(R.id.menu_sms_compose_sms));
		if (getActivity() != null && getActivity().findViewById(R.id.menu_sms_compose_email) != null)
			updateActionMenuItem(getActivity().findViewById(R.id.menu_sms_compose_email));
	}

	/**
	 * Casts without checking, so it expects only views found under the menu item ids; sets grey 14
	 * dip text.
	 */
	static void updateActionMenuItem(Object item)
	{
		ActionMenuItemView actionMenuItem = ((ActionMenuItemView)item);
		actionMenuItem.setTextColor(0xffcccccc);
		actionMenuItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
	}
}
