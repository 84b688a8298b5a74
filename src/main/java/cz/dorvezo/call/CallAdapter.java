/*
 * Supplies the rows of the call screen list from CallActivity's static sList and sSelectedItem.
 * When collapsed it shows only the selected item; when expanded it shows every item, minus the one
 * being picked from while pickAnotherCall is active. Rows are either group rows or call rows, and
 * each keeps a view holder in its tag. bindView fills a call row from a per-number contact cache
 * and then calls bindState, bindTimer and bindBalance, which query Softphone for live state. Those
 * three are public, so the activity can refresh one row without rebinding the whole list. Contact
 * lookups not answered by quick dial run asynchronously, and setContactInfo stores their results.
 */
package cz.dorvezo.call;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphone.CallRate;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.HoldState;
import cz.dorvezo.libsoftphone.HoldStates;
import cz.dorvezo.libsoftphone.NatTraversalStatus;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.RecordState;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Code2flag;
import cz.dorvezo.util.QuickDialUtil;

import java.util.HashMap;

public final class CallAdapter extends BaseAdapter
{
	/**
	 * These ids must match what getItemViewType returns, and ITEM_TYPE_COUNT must equal the number
	 * of distinct ids (3), or recycled rows could receive the wrong layout.
	 */
	private static final int ITEM_TYPE_GROUP_COLLAPSED = 0;
	private static final int ITEM_TYPE_GROUP_EXPANDED = 1;
	private static final int ITEM_TYPE_CHILD = 2;
	private static final int ITEM_TYPE_COUNT = 3;

	private final int mGroupCollapsedLayout;
	private final int mGroupExpandedLayout;
	private final int mChildLayout;
	private final LayoutInflater mLayoutInflater;
	private final TextView mConferenceView;

	/**
	 * Set by pickAnotherCall; it only chooses the conference or attended label and is reported by
	 * isConference.
	 */
	private boolean mConference = true;
	private boolean mExpanded;
	/**
	 * Integer.MAX_VALUE means no pick is in progress; any other value is the sList index hidden
	 * from the expanded list. setExpanded resets it.
	 */
	private int mSelectedPosition;
	private CallActivity mActivity;

	public CallAdapter( CallActivity activity, int groupCollapsedLayout, int groupExpandedLayout, int childLayout, TextView conferenceView )
	{
		mConferenceView = conferenceView;
		mActivity = activity;
		mLayoutInflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		mGroupCollapsedLayout = groupCollapsedLayout;
		mGroupExpandedLayout = groupExpandedLayout;
		mChildLayout = childLayout;
	}

	/**
	 * Creates the holder once per view and caches it in the tag. This works because
	 * getItemViewType keeps group and call rows from being recycled into each other.
	 */
	private GroupViewHolder getGroupViewHolder( View view )
	{
		GroupViewHolder holder = (GroupViewHolder)view.getTag();
		if( holder == null )
		{
			holder = new GroupViewHolder();
			holder.label = (TextView)view.findViewById( R.id.label );
			holder.calls = (TextView)view.findViewById( R.id.calls );
			view.setTag( holder );
		}
		return holder;
	}

	/**
	 * Listeners are attached only when the holder is first created. They read holderFinal.callId
	 * at click time, so they act on whichever call the row was last bound to.
	 */
	private CallViewHolder getCallViewHolder( final View view )
	{
		CallViewHolder holder = (CallViewHolder)view.getTag();
		if( holder == null )
		{
			holder = new CallViewHolder();
			holder.photo = (ImageView)view.findViewById( R.id.photo );
			holder.dtmfText = (TextView)view.findViewById( R.id.dtmf_text );
			holder.dtmfLayout = view.findViewById( R.id.dtmf_layout );
			holder.name = (TextView)view.findViewById( R.id.name );
			holder.label = (TextView)view.findViewById( R.id.label );
			holder.country = (TextView)view.findViewById( R.id.country );
			holder.duration = (TextView)view.findViewById( R.id.duration );
			holder.state = (TextView)view.findViewById( R.id.state );
			holder.record = view.findViewById( R.id.record );
			holder.recorded = (TextView)view.findViewById( R.id.recorded );
			holder.recording = (CheckedTextView)view.findViewById( R.id.recording );
			holder.balance = (TextView)view.findViewById( R.id.balance );
			holder.account = (TextView)view.findViewById( R.id.account );
			holder.codec = (TextView)view.findViewById( R.id.codec );
			holder.dtmfXButton = view.findViewById( R.id.dtmf_xbutton );
			holder.secureLayout = view.findViewById( R.id.secure_layout );
			holder.secureText = (TextView)view.findViewById( R.id.secure_text );
			holder.secureImage = (ImageView)view.findViewById( R.id.secure_image );
			holder.signal = (ImageView)view.findViewById (R.id.signal);
			holder.moreCallsIndicator = view.findViewById( R.id.more_calls_indicator );
			final CallViewHolder holderFinal = holder;
			holder.dtmfXButton.setOnClickListener( new OnClickListener()
			{

				@Override
				public void onClick( View v )
				{
					if( holderFinal.callId != null )
						Softphone.Calls.clearDTMFDigits( holderFinal.callId );
				}

			} );
			holder.secureLayout.setOnClickListener( new OnClickListener()
			{

				@Override
				public void onClick( View v )
				{
					// Opens the dialog only while the security indicator is shown, which bindTimer
					// does only for calls with encryption.
					if( holderFinal.callId != null && v.getVisibility() == View.VISIBLE )
					{
						CallActivity.sSecurity = Softphone.Calls.getSecurity( holderFinal.callId );
						CallActivity.sZrtpCallerId = Softphone.Calls.getZrtpCallerId( holderFinal.callId );
						// The dialog is removed before it is shown so it is rebuilt from the
						// freshly stored sSecurity and sZrtpCallerId instead of reusing an earlier
						// instance.
						mActivity.removeDialog( CallActivity.DIALOG_SECURITY );
						mActivity.showDialog( CallActivity.DIALOG_SECURITY );
					}
				}

			} );
			view.setTag( holder );
		}
		return holder;
	}

	/**
	 * Both inputs are reduced by integer division and summed: a sum of 0–1 gives 5 bars, 2–3 gives
	 * 4, 4 gives 3, 5 gives 2, and anything higher gives 1. Example: loss 7 becomes 1 and jitter
	 * 90 becomes 2, so the sum 3 yields 4 bars.
	 */
	private int signalBarsFromPacketLoss( int packetLoss, int jitter )
	{
		packetLoss /= 5;
		jitter /= 40;

		int res = packetLoss + jitter;
		if (res < 2)
			return 5;
		else if (res < 4)
			return 4;
		else if (res < 5)
			return 3;
		else if (res < 6)
			return 2;
		return 1;
	}

	/**
	 * Expects 1–5, which is the only range signalBarsFromPacketLoss returns.
	 */
	private void setBars( int bars, CallViewHolder holder )
	{
		int res = 0;
		switch( bars )
		{
			case 1:
				res = R.drawable.signal1;
				break;
			case 2:
				res = R.drawable.signal2;
				break;
			case 3:
				res = R.drawable.signal3;
				break;
			case 4:
				res = R.drawable.signal4;
				break;
			case 5:
				res = R.drawable.signal5;
				break;
		}
		holder.signal.setImageResource( res );
		holder.signal.setVisibility( View.VISIBLE );
	}

	private void hideBars( CallViewHolder holder )
	{
		holder.signal.setVisibility( View.INVISIBLE );
	}

	private void setBars( CallViewHolder holder )
	{
		if( holder.signal == null )
			return;

		if( holder.callId == null )
		{
			hideBars( holder );
			return;
		}

		cz.dorvezo.libsoftphone.Call.Statistics stat = Softphone.Calls.getStatistics( holder.callId );

		// Adding 0.5 before the int cast rounds a non-negative maxJitter to the nearest whole
		// number; for example, 39.6 becomes 40.
		setBars( signalBarsFromPacketLoss( stat.jitterBufferPacketLossPercentage, (int)(stat.maxJitter + 0.5) ), holder );
	}

	public boolean isExpanded()
	{
		return mExpanded;
	}

	/**
	 * Changing the mode also cancels any pick in progress and hides the conference label, then
	 * redraws the list.
	 */
	public void setExpanded( boolean expanded )
	{
		mExpanded = expanded;
		mSelectedPosition = Integer.MAX_VALUE;
		mConferenceView.setVisibility( View.GONE );
		notifyDataSetChanged();
	}

	public boolean isPickingAnotherCall()
	{
		return mSelectedPosition != Integer.MAX_VALUE;
	}

	/**
	 * Stores the selected item's index so that getCount and fixPosition skip that item in the
	 * expanded list.
	 */
	public void pickAnotherCall( boolean conference )
	{
		mConference = conference;
		mSelectedPosition = CallActivity.sList.indexOf( CallActivity.sSelectedItem );
		mConferenceView.setText( mActivity.getResources().getText( conference ? R.string.conference : R.string.attended ) );
		mConferenceView.setVisibility( View.VISIBLE );
	}

	public boolean isConference()
	{
		return mConference;
	}

	/**
	 * Maps list positions to sList indexes around the hidden item. With mSelectedPosition 1,
	 * positions 0, 1 and 2 map to 0, 2 and 3. With MAX_VALUE, every position maps to itself.
	 */
	public int fixPosition( int position )
	{
		return position >= mSelectedPosition ? position + 1 : position;
	}

	@Override
	public int getCount()
	{
		// Collapsed mode always has one row. Expanded mode shows all items, or one fewer while
		// picking; for example, 4 calls while picking gives 3 rows.
		return mExpanded ? CallActivity.sList.size() - ( mSelectedPosition == Integer.MAX_VALUE ? 0 : 1 ) : 1;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled( int position )
	{
		// Ignores position: either every row is enabled or none is.
		return Settings.Features.Calls.multiple && CallActivity.sList.size() > 1;
	}

	@Override
	public CallItem getItem( int position )
	{
		return mExpanded ? CallActivity.sList.get( fixPosition( position ) ) : CallActivity.sSelectedItem;
	}

	@Override
	public long getItemId( int position )
	{
		// Every row reports id 0, so ids do not identify items.
		return 0;
	}

	@Override
	public int getItemViewType( int position )
	{
		CallItem item = getItem( position );
		// Group rows use different layouts when expanded and collapsed, so they get separate types
		// and are never recycled across modes.
		return item.isGroup() ? mExpanded ? ITEM_TYPE_GROUP_EXPANDED : ITEM_TYPE_GROUP_COLLAPSED : ITEM_TYPE_CHILD;
	}

	@Override
	public int getViewTypeCount()
	{
		return ITEM_TYPE_COUNT;
	}

	@Override
	public View getView( int position, View view, ViewGroup parent )
	{
		CallItem item = getItem( position );
		if( view == null )
		{
			// Mirrors getItemViewType. A recycled view already has the right layout, so a view is
			// inflated only when none is supplied.
			int res = item.isGroup() ? mExpanded ? mGroupExpandedLayout : mGroupCollapsedLayout : mChildLayout;
			view = mLayoutInflater.inflate( res, parent, false );
		}

		bindView( view, item );

		return view;
	}

	/**
	 * Contact info keyed by phone number. LOADING marks an outstanding lookup so rebinding does
	 * not start another one. REMOVED makes bindView clear the call's info.
	 */
	private final HashMap<String, ContactInfo> mInfo = new HashMap<String, ContactInfo>();

	@SuppressWarnings( "deprecation" )
	private void bindView( View view, CallItem item )
	{
		// Binding is skipped once the activity is finishing.
		if( mActivity.isFinishing() )
			return;

		if( item.isGroup() )
		{
			GroupViewHolder holder = getGroupViewHolder( view );

			// A null callId marks the holder as a group row.
			holder.callId = null;
			holder.label.setText( String.format( mActivity.getString( R.string.group ), item.group().size() ) );
			if( !mExpanded )
			{
				// The member list is shown only in collapsed mode and is built from each group
				// element's toString.
				holder.calls.setText( TextUtils.join( ", ", item.group() ) );
			}
		}
		else
		{
			CallViewHolder holder = getCallViewHolder( view );

			final Call call = item.call();

			// Storing the ids in the holder is what lets the DTMF clear and security click
			// listeners target the current call.
			holder.accountId = call.accountId;
			holder.callId = call.callId;

			Drawable background = view.getBackground();
			if( background != null )
			{
				// Child calls get a level that counts down through the group; in a group of 3,
				// index 0 gets level 3 and index 2 gets level 1. Other calls get level 0.
				if( call.isChild() )
					background.setLevel( call.group.size() - call.group.indexOf( call ) );
				else
					background.setLevel( 0 );
			}

			// On a cache miss, quick dial is tried first. If it has no entry, the number is marked
			// LOADING and an asynchronous contact lookup starts with token 1 and the item as its
			// cookie. While a number is LOADING, call.info keeps whatever it already held.
			ContactInfo info = mInfo.get( call.number );
			if( info == null )
			{
				QuickDialUtil.QuickDialItem quickDialItem = QuickDialUtil.queryByNumber( call.number );
				if( quickDialItem == null )
				{
					mInfo.put( call.number, ContactInfo.LOADING );
					Contact.Phone.Lookup.startQuery( mActivity.mQueryHandler, 1, item, call.number );
				}
				else
				{
					ContactInfo ci = new ContactInfo();
					ci.name = quickDialItem.name;
					ci.label = quickDialItem.label;
					ci.quickDial = true;
					ci.id = quickDialItem.photoId;
					mInfo.put( call.number, ci );
				}
			}
			else if( info == ContactInfo.REMOVED )
			{
				call.info = null;
			}
			else if( info != ContactInfo.LOADING )
			{
				call.info = info;
			}

			if( call.info != null )
			{
				Bitmap photo;
				// Quick dial photos are loaded by the name "QuickDial." plus the id; contact
				// photos come from the contacts URI with the id appended.
				if( call.info.quickDial )
					photo = QuickDialUtil.loadPhoto( mActivity, "QuickDial." + call.info.id );
				else
					photo = Contact.Utils.getPhoto( mActivity.mContentResolver, ContentUris.withAppendedId( Contact.CONTENT_URI, call.info.id ) );
				if( photo != null )
				{
					holder.photo.setImageBitmap( photo );
				}
				else
				{
					holder.photo.setImageResource( R.drawable.call_photo );
				}
				holder.photo.setVisibility( View.VISIBLE );
				holder.name.setText( call.info.name );
				holder.label.setText( call.info.label );
			}
			else
			{
				// With no contact info, the call's own name is shown and the label is cleared; the
				// generic photo is shown only if the setting allows it.
				if( Settings.showPhotoOnCallIfNoContact )
				{
					holder.photo.setVisibility( View.VISIBLE );
					holder.photo.setImageResource( R.drawable.call_photo );
				}
				else
				{
					holder.photo.setVisibility( View.GONE );
				}
				holder.name.setText( call.name );
				holder.label.setText( "" );
			}

			holder.account.setText( call.account );
			if( call.country != null )
			{
				holder.country.setText( call.country );
				// The flag is drawn above the country text as its top compound drawable.
				holder.country.setCompoundDrawablesWithIntrinsicBounds( 0, Code2flag.getFlagResource( call.country ), 0, 0 );
				holder.country.setVisibility( View.VISIBLE );
			}
			else
			{
				holder.country.setVisibility( View.GONE );
			}

			// The state is read once and passed to both binders so they render the same state.
			CallState state = Softphone.Calls.getCallState( call.callId );
			bindState( view, call.callId, state );
			bindTimer( view, call.callId, state );
			bindBalance( view, call.callId, call.accountId );
			// Signals hidden calls: shown only when collapsed and the list holds more than one
			// item.
			holder.moreCallsIndicator.setVisibility( !isExpanded() && CallActivity.sList.size() > 1 ? View.VISIBLE : View.INVISIBLE );
		}
	}

	public void bindState( View view, String callId, CallState state )
	{
		// Each of these overloads fetches whichever of call state or hold states the caller did
		// not supply.
		bindState( view, callId, state, Softphone.Calls.getHoldStates( callId ) );
	}

	public void bindState( View view, String callId, HoldStates holdStates )
	{
		bindState( view, callId, Softphone.Calls.getCallState( callId ), holdStates );
	}

	public void bindState( View view, String callId, CallState state, HoldStates holdStates )
	{
		CallViewHolder holder = getCallViewHolder( view );

		String digits = Softphone.Calls.getDTMFDigits( callId );
		// An empty digit string hides the DTMF area.
		if( digits.equals( "" ) )
		{
			holder.dtmfLayout.setVisibility( View.GONE );
		}
		else
		{
			holder.dtmfLayout.setVisibility( View.VISIBLE );
			holder.dtmfText.setText( digits );
		}

		// Priority order: local hold, then remote hold, then any state other than Established. The
		// photo is selected only for an established call that is not on hold.
		if( holdStates.local == HoldState.Held )
		{
			holder.photo.setSelected( false );
			holder.state.setText( R.string.on_hold );
		}
		else if( holdStates.remote == HoldState.Held )
		{
			holder.photo.setSelected( false );
			holder.state.setText( R.string.placed_on_hold );
		}
		else if( state != CallState.Established )
		{
			holder.photo.setSelected( false );
			holder.state.setText( CallState.getLabel( view.getContext(), state ) );
		}
		else
		{
			holder.photo.setSelected( true );
			holder.state.setText( Settings.showCallEstablishedState ? CallState.getLabel( view.getContext(), state ) : null );
		}

		switch( state )
		{
			case Established:
				holder.duration.setVisibility( View.VISIBLE );
				break;
			// A terminated call shows its duration only if the call record's duration is non-zero;
			// otherwise the visibility set earlier is left unchanged.
			case Terminated:
				if( Softphone.Calls.getCallRecord( callId ).duration != 0 )
					holder.duration.setVisibility( View.VISIBLE );
				break;
			default:
				// INVISIBLE keeps the duration's space when state labels are shown; GONE collapses
				// it.
				holder.duration.setVisibility( Settings.showCallEstablishedState ? View.INVISIBLE : View.GONE );
		}

		RecordState recordState = Softphone.Calls.getRecordState( callId );
		// Initial hides the recording indicator; every other state shows it, checked only while
		// Recording.
		if( recordState != RecordState.Initial )
		{
			holder.recording.setChecked( recordState == RecordState.Recording );
			holder.record.setVisibility( View.VISIBLE );
		}
		else
		{
			holder.record.setVisibility( View.INVISIBLE );
		}
	}

	/**
	 * Besides the timer, this method refreshes the security indicator, and for established calls
	 * also the recorded time, codec and signal bars.
	 */
	public void bindTimer( View view, String callId, CallState state )
	{
		CallViewHolder holder = getCallViewHolder( view );

		InstanceEx.Calls.RTPSecurity rtpSecurity = Softphone.Calls.getSecurity( callId );
		// A null security object or the Unencrypted state hides the indicator.
		if (rtpSecurity != null && rtpSecurity.state != InstanceEx.Calls.RTPSecurity.State.Unencrypted)
		{
			int image;
			boolean isZrtp = (rtpSecurity.keyExchange == InstanceEx.Calls.RTPSecurity.KeyExchange.Zrtp);
			if( isZrtp && rtpSecurity.zrtp.mitm )
			{
				// An accepted PBX enrollment selects the green MITM icon over the red one.
				if( ( rtpSecurity.zrtp.cacheEntryFlags & InstanceEx.Calls.RTPSecurity.Flags.PbxAccepted ) != 0 )
					image = R.drawable.locked_green_m;
				else
					image = R.drawable.locked_red_m;
			}
			else
			{
				// Without a ZRTP MITM, the icon is locked only in the Encrypted state and unlocked
				// otherwise.
				image = (rtpSecurity.state == InstanceEx.Calls.RTPSecurity.State.Encrypted) ? R.drawable.locked : R.drawable.unlocked;
			}

			int text = isZrtp ? R.string.zrtp : R.string.sdes;
			holder.secureText.setText( text );
			holder.secureImage.setImageResource( image );
			holder.secureLayout.setVisibility( View.VISIBLE );
		}
		else
		{
			holder.secureLayout.setVisibility( View.INVISIBLE );
		}

		// Only Established updates these fields; in other states, the text from the last bind is
		// left as it was.
		switch( state )
		{
			case Established:
				holder.duration.setText( Softphone.Calls.getCallRecord( callId ).getElapsedLabel() );
				holder.recorded.setText( DateUtils.formatElapsedTime( Softphone.Calls.getRecordedDuration( callId ) ) );
				if( Settings.Show.Calls.codec )
				{
					NatTraversalStatus status = Softphone.Calls.getNatTraversalStatus( callId );
					// Prefixes the codec with the NAT traversal friendly name and a colon when one
					// exists, giving for example "name:codec".
					holder.codec.setText( ( status.friendlyName == null ? "" : ( status.friendlyName + ":" ) ) + Softphone.Calls.getCodecString( callId ) );
				}
				setBars( holder );
				break;
		}
	}

	public void bindBalance( View view, String callId, String accountId )
	{
		CallViewHolder holder = getCallViewHolder( view );

		// The call rate takes precedence over the account balance. If neither is available, the
		// text is left unchanged.
		CallRate.Record rate = Softphone.Calls.getCallRate( callId );
		if( rate != null )
		{
			holder.balance.setText( rate.formattedRate );
		}
		else
		{
			Balance.Record balance = InstanceEx.Registration.getBalance( accountId );
			if( balance != null )
			{
				holder.balance.setText( balance.balanceString );
			}
		}
	}

	public void setContactInfo( String number, ContactInfo contactInfo )
	{
		// Stores a lookup result, replacing LOADING; the next bind copies it onto the call.
		mInfo.put( number, contactInfo );
	}

	public void clearContactInfo( String number )
	{
		// Marks the number as REMOVED rather than deleting it, so the next bind clears call.info
		// instead of starting a new lookup.
		mInfo.put( number, ContactInfo.REMOVED );
	}

	public void clearContactInfo()
	{
		// Empties the whole cache, so every number is looked up again on its next bind.
		mInfo.clear();
	}
}
