/*
 * Binds one conversation's SMS messages to rows of the message_item layout. A null list entry
 * becomes a header row with contact actions and a load-earlier button, and each non-null entry
 * becomes either a date separator or a chat bubble. The constructor splits the recipient string on
 * '&' into mNumbers, and the call and contact buttons appear only when that yields exactly one
 * number. Rows are recycled through a ViewHolder kept in the view tag, so each branch of getView
 * resets the visibility of the widgets that a reused row may still be showing.
 */
package cz.dorvezo.softphone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.util.SMSUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListMessageAdapter  extends ArrayAdapter<SMS.Message> {
	/**
	 * A body of the form "datedatedate&<millis>" is drawn as a date separator instead of text;
	 * getView compares the part before '&', with '&' appended, against this value ignoring case,
	 * so "DateDateDate&1000" also matches.
	 */
	public final static String SIGN = "datedatedate&";
    private final List<SMS.Message> mValues;
    private final ListMessageActivity mActivity;
    private String mRecipients = null;
    
    /**
     * Filled once in the constructor; its size decides whether the header row offers call and
     * contact actions.
     */
    private List<String> mNumbers = new ArrayList<String>();


    public ListMessageAdapter(ListMessageActivity activity, List<SMS.Message> values, String recipients) {
        super(activity, R.layout.message_item, values);
        mValues = values;
        mActivity = activity;
        mRecipients = recipients;
        
        // Splitting on the character class [&] gives one entry per recipient: "123&456" yields two
        // numbers and hides the header buttons, while a string with no '&' yields one entry.
        // Recipients must not be null, since split is called on them directly.
        String numbers[] = mRecipients.split("[&]");
        for (int number = 0, maxNumber = numbers.length; number < maxNumber; number++)
        {
        	mNumbers.add(numbers[number]);
        }
    }
    
    /**
     * Caches the findViewById lookups made once per inflated row; the holder is stored as the
     * row's tag and read back when Android passes the row in again.
     */
    private static class ViewHolder {
        TextView mTextTheirMessage;
        TextView mTextMineMessage;
        TextView mTextMessageTimeLine;
        Button mButtonCall = null;
        Button mButtonAddToContact = null;
        Button mButtonLoadEarlierMessages = null;
        LinearLayout mLayoutMessageTexts = null;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        // Inflate and look up views only for a fresh row; a recycled row reuses the holder taken
        // from its tag.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.message_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mTextTheirMessage = (TextView) rowView.findViewById(R.id.their_message);
            viewHolder.mTextMessageTimeLine = (TextView) rowView.findViewById(R.id.message_time_line);
            viewHolder.mTextMineMessage = (TextView) rowView.findViewById(R.id.mine_message);
            viewHolder.mButtonCall = (Button) rowView.findViewById(R.id.message_call);
            viewHolder.mButtonAddToContact = (Button) rowView.findViewById(R.id.message_add_to_contact);
            viewHolder.mButtonLoadEarlierMessages = (Button) rowView.findViewById(R.id.message_load_earlier_messages);
            viewHolder.mLayoutMessageTexts = (LinearLayout) rowView.findViewById(R.id.message_layout_texts);
            rowView.setTag(viewHolder);
        } else viewHolder = (ViewHolder) rowView.getTag();
        

        final SMS.Message message = mValues.get(position);
        // A null entry marks the header row: message texts are hidden, and the buttons below take
        // their place.
        if (message == null) {
        	if (mNumbers.size() == 1 )
        	{
        		if (viewHolder.mButtonCall != null &&  viewHolder.mButtonAddToContact != null) {
        			// Copied into a final local so the anonymous click listeners can capture it.
        			final String number = mNumbers.get(0);
            		viewHolder.mButtonCall.setVisibility(View.VISIBLE);
            	    viewHolder.mButtonAddToContact.setVisibility(View.VISIBLE);
            	    
            	    viewHolder.mButtonCall.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							SMSUtil.sipCall(mActivity, number);
						}
					});
            	    
            	    // The label is chosen at bind time, but the click handler checks
            	    // getContactName again when clicked, so the action follows the current contact
            	    // state.
            	    if (mActivity.getContactName() == null)
            		{
            	    	viewHolder.mButtonAddToContact.setText(mActivity.getString(R.string.menu_create_contact));
            		}
            	    else
            	    {
            	    	viewHolder.mButtonAddToContact.setText(mActivity.getString(R.string.menu_view_contact));
            	    }
            	    viewHolder.mButtonAddToContact.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							if (mActivity.getContactName() == null)
				    		{
								SMSUtil.addToContact(mActivity, number);
				    		}
				    	    else
				    	    {
				    	    	SMSUtil.viewContact(mActivity, number);
				    	    }
							
						}
					});			
            	  }
        	}
        		else
		        {
        			viewHolder.mButtonCall.setVisibility(View.GONE);
                    viewHolder.mButtonAddToContact.setVisibility(View.GONE);
		        }
    	    
	            //onViewMoreMessage
	            if (viewHolder.mButtonLoadEarlierMessages != null) {
	        	    // Visibility is set here and set again after each click, because
	        	    // getMoreMessage may use up the remaining history.
	        	    if (mActivity.hasMoreMessages())
	        	    {
	        	    	viewHolder.mButtonLoadEarlierMessages.setVisibility(View.VISIBLE);
	        	    }
	        	    else
	        	    {
	        	    	viewHolder.mButtonLoadEarlierMessages.setVisibility(View.GONE);
	        	    }
	        	    
	        	    // Final copy so the listener can update this row's button after loading.
	        	    final ViewHolder holder = viewHolder;
	        	    
	        	    viewHolder.mButtonLoadEarlierMessages.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							mActivity.getMoreMessage();
							if (mActivity.hasMoreMessages())
		            	    {
								holder.mButtonLoadEarlierMessages.setVisibility(View.VISIBLE);
		            	    }
		            	    else
		            	    {
		            	    	holder.mButtonLoadEarlierMessages.setVisibility(View.GONE);
		            	    }
							
						}
					});
	        	  }
        	
        	
        	viewHolder.mTextMessageTimeLine.setVisibility(View.GONE);
            viewHolder.mTextMineMessage.setVisibility(View.GONE);
            viewHolder.mTextTheirMessage.setVisibility(View.GONE);
            viewHolder.mLayoutMessageTexts.setVisibility(View.GONE);
            
        }
        else {
        	// A recycled row may show another message's bubble.
        	viewHolder.mTextMineMessage.setVisibility(View.GONE);
        	viewHolder.mTextTheirMessage.setVisibility(View.GONE);
        	// Both bubbles were hidden just above, so an early return leaves a null-text row with
        	// no bubble.
        	String body = message.getText();
        	if (body == null || message == null) return rowView;
        	
        	viewHolder.mLayoutMessageTexts.setVisibility(View.VISIBLE);
        	
        	// Example: "hello" splits into one element and is shown as text; "datedatedate&1000"
        	// splits into two elements and becomes a separator.
        	String[] tempDate = body.split("[&]");

        	if (tempDate.length == 2 && (tempDate[0] + '&').equalsIgnoreCase(SIGN)){
        		// -1 marks a failed parse; a non-numeric suffix such as "datedatedate&abc" keeps
        		// -1 and hides the time line.
        		long time_sent = -1;
	        	try {  
	        		time_sent = Long.parseLong(tempDate[1]);        		
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        	
	        	if ( time_sent != -1 )
	        	{
	        		Date date = new Date(time_sent);
	        		// The time line is formatted in GMT, whatever the device's time zone.
	        		viewHolder.mTextMessageTimeLine.setText(date.toGMTString());
	            	
	            	viewHolder.mTextMessageTimeLine.setVisibility(View.VISIBLE);	
	        	}
	        	else
	        	{
	        		viewHolder.mTextMessageTimeLine.setVisibility(View.GONE);
	        	}        	
            	
            	viewHolder.mTextMineMessage.setVisibility(View.GONE);
            	viewHolder.mTextTheirMessage.setVisibility(View.GONE);
            	
	        }else         
	        if (body != null && !body.equalsIgnoreCase("")) {
	            final SMS.Direction direction = message.getDirection();
	            
	            if (direction == null)
	            {
	            	return rowView;
	            }
	            // Incoming messages use the "their" bubble; any other non-null direction uses the
	            // "mine" bubble.
	            if (direction == SMS.Direction.incoming) {
	            	viewHolder.mTextTheirMessage.setText(body);
	            	viewHolder.mTextTheirMessage.setVisibility(View.VISIBLE);
	                viewHolder.mTextMineMessage.setVisibility(View.GONE);
	            }
	            else {
	            	viewHolder.mTextMineMessage.setText(body);
	                viewHolder.mTextMineMessage.setVisibility(View.VISIBLE);
	                viewHolder.mTextTheirMessage.setVisibility(View.GONE);
	            }
	            
	            viewHolder.mTextMessageTimeLine.setVisibility(View.GONE);
	        }
        	
        	// Message rows hide the header buttons that a recycled header row may still show.
        	viewHolder.mButtonCall.setVisibility(View.GONE);
		    viewHolder.mButtonAddToContact.setVisibility(View.GONE);
		    viewHolder.mButtonLoadEarlierMessages.setVisibility(View.GONE);
        }
        
        return rowView;
    }

}
