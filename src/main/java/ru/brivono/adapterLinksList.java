/*
 * Builds each row of a contact list from parallel string lists that are all read at the same
 * position. The ids list backs the ArrayAdapter, so its size sets the row count, and every other
 * list needs at least that many entries. getView reuses rows through a ViewHolder kept in the view
 * tag and picks a signal icon from the accuracy value. It overrides that icon when the last date
 * is old, and shows the location icons only for recent rows flagged "1". Contact icons, unread
 * counts and every click go through the hosting MainActivity, which the context must be.
 */
package ru.brivono;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The adapter's own item is the id string; the other fields are only looked up by the same
 * position inside getView.
 */
public class adapterLinksList extends ArrayAdapter<String> {
	private final Activity context;
	private final ArrayList<String> ids;
	private final ArrayList<String> names;
	private final ArrayList<String> areas;
	private final ArrayList<String> dates;
	private final ArrayList<String> icons;
	/**
	 * Parsed as a whole number of hours with Long.valueOf in getView, so a value such as "3" works
	 * and "3.5" throws.
	 */
	private final String time_zone;
	/**
	 * Each entry is parsed as a float, in metres judging by the 20/100/1000 thresholds it is
	 * compared against.
	 */
	private final ArrayList<String> accuracy;
	private final ArrayList<String> phones;
	private final ArrayList<String> locations;
	/**
	 * Only the exact string "1" makes the location and signal icons visible for a row newer than a
	 * day.
	 */
	private final ArrayList<String> locations_a;
	private final ArrayList<String> notifications;
	private final ArrayList<String> idns;
	SharedPreferences sPref;
	
	public adapterLinksList(Activity context, ArrayList<String> ids, ArrayList<String> phones, ArrayList<String> names, ArrayList<String> locations, ArrayList<String> locations_a, ArrayList<String> dates, ArrayList<String> notifications, ArrayList<String> areas, ArrayList<String> idns, ArrayList<String> icons, ArrayList<String> accuracy, String time_zone) {
		// Passing ids here makes getCount return ids.size(), so a shorter companion list throws
		// IndexOutOfBounds in getView.
		super(context, R.layout.l_view, ids);
		this.context = context;
		this.ids = ids;
		this.names = names;
		this.areas = areas;
		this.dates = dates;
		this.icons = icons;
		this.time_zone = time_zone;
		this.accuracy = accuracy;
		this.phones = phones;
		this.locations = locations;
		this.locations_a = locations_a;
		this.notifications = notifications;
		this.idns = idns;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;
		final ViewHolder holder;
		
	    // Inflation and findViewById run only for a new row; recycled rows get their ViewHolder
	    // back from the tag set below.
	    if(rowView==null) {
	      LayoutInflater inflater = context.getLayoutInflater();
	      rowView= inflater.inflate(R.layout.l_view, null, true);
	      holder = new ViewHolder();
	      holder.textView1 = (TextView) rowView.findViewById(R.id.text1);
	      holder.textView2 = (TextView) rowView.findViewById(R.id.text2);
	      holder.textView3 = (TextView) rowView.findViewById(R.id.text3);
	      holder.imageView1 = (ImageView) rowView.findViewById(R.id.image1);
	      holder.imageView2 = (ImageView) rowView.findViewById(R.id.image2);
	      holder.imageView3 = (ImageView) rowView.findViewById(R.id.image3);
	      holder.imageView4 = (ImageView) rowView.findViewById(R.id.image4);
	      rowView.setTag(holder);
	    } else {
	    	holder = (ViewHolder) rowView.getTag();
	    }
	    
	    final String s_ids = ids.get(position);
	    final String s_names = names.get(position);
	    final String s_areas = areas.get(position);
	    final String s_phones = phones.get(position);
	    final String s_locations = locations.get(position);
	    final String s_notifications = notifications.get(position);
	    final String s_locations_a = locations_a.get(position);
	    final String s_idns = idns.get(position);
	    final String s_icons = icons.get(position);
	    final String s_accuracy = accuracy.get(position);
	    
	    // A value that is not a number, including null, throws here and aborts the row.
	    float accuracy_value = Float.valueOf(s_accuracy);
	    
	    
	    
	    // Bands are inclusive at the top, e.g. 20 gives gt_signal_04, 50 gives gt_signal_03, 1000
	    // gives gt_signal_02 and 1500 gives gt_signal_01.
	    if (accuracy_value <= 20) {
	    	holder.imageView4.setImageResource(R.drawable.gt_signal_04);
	    }
	    
	    if (accuracy_value > 20 && accuracy_value <= 100) {
	    	holder.imageView4.setImageResource(R.drawable.gt_signal_03);
	    }
	    
	    if (accuracy_value > 100 && accuracy_value <= 1000) {
	    	holder.imageView4.setImageResource(R.drawable.gt_signal_02);
	    }
	    
	    if (accuracy_value > 1000) {
	    	holder.imageView4.setImageResource(R.drawable.gt_signal_01);
	    }
	    
	    // A null bitmap falls back to the default drawable, so a recycled row never keeps the
	    // previous contact's picture.
	    final Bitmap icon = ((MainActivity) context).getContactIcon(s_idns, s_icons, true);
        if (icon != null) {
        	holder.imageView3.setImageBitmap(icon);
        } else {
        	holder.imageView3.setImageResource(R.drawable.gt_contact);
        }
        
        
        String s_dates = dates.get(position);
        // Mode 1 gives seconds elapsed since the stored date; a missing date counts as now and
        // gives a value under 60.
        long timed = dTime(s_dates, 1);
    	
    	// Converts the hour offset to seconds, e.g. "3" becomes 10800.
    	long dd = Long.valueOf(time_zone) * 60L * 60L;

        
        // With time_zone "0", a row 10 minutes old (600 s) keeps its accuracy icon, while one 20
        // minutes old (1200 s) reaches the 900 s limit and gets gt_signal_00.
        if ((timed + dd) >= 15L * 60L) {
	    	holder.imageView4.setImageResource(R.drawable.gt_signal_00);
	    }
        
        
        // Past 86400 seconds both icons are hidden whatever the flag says; both branches set
        // visibility so recycled rows are reset.
        if (timed >= 24*60*60) {
        	holder.imageView1.setVisibility(View.INVISIBLE);
        	holder.imageView4.setVisibility(View.INVISIBLE);
        } else {
        	if (s_locations_a.equals("1")) {
            	holder.imageView1.setVisibility(View.VISIBLE);
            	holder.imageView4.setVisibility(View.VISIBLE);
            } else {
            	holder.imageView1.setVisibility(View.INVISIBLE);
            	holder.imageView4.setVisibility(View.INVISIBLE);
            }
        }
	    
        int unreadCount = ((MainActivity) context).getUnreadMessagesCount(s_ids);
        
       	// The text is set before the visibility check, so an empty area still leaves an INVISIBLE
       	// view that keeps its layout space.
       	holder.textView3.setText(context.getString(R.string.point_area_contact_list)+" "+s_areas);
       	// Listeners are created anew on every bind and capture this position's final values, so a
       	// recycled row never acts on an earlier contact.
       	holder.textView3.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View v) {
    	    	((MainActivity) context).editContact(s_ids, true, true);
    	    	
    	    	}
    	  });
       	
       	if(s_areas == null || s_areas.equals("null") || s_areas.equals("")) {
       		holder.textView3.setVisibility(View.INVISIBLE);
        } else {
        	holder.textView3.setVisibility(View.VISIBLE);
        }        
        
        // A count of 3 shows as "Name (3)" together with the unread-comment icon.
        if (unreadCount > 0) {
        	holder.textView1.setText(s_names +" ("+String.valueOf(unreadCount)+")");
        	holder.imageView2.setImageResource(R.drawable.gt_notread_comment);
        } else {
        	holder.textView1.setText(s_names);
        	holder.imageView2.setImageResource(R.drawable.gt_add_comment);
        }
        
        holder.textView1.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View v) {
    	    	((MainActivity) context).editContact(s_ids, true, true);
    	    	}
    	  });
        
        // Phones are stored without the plus sign, which is added only for display.
        holder.textView2.setText("+"+s_phones);
        holder.textView2.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View v) {
    	    	((MainActivity) context).editContact(s_ids, true, true);
    	    	}
    	  });
	    
       	// The location icon is the only view that calls adapterLinkFocus; the name, phone, area
       	// and avatar all open editContact.
       	holder.imageView1.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View v) {
    	    	((MainActivity) context).adapterLinkFocus(s_ids);
    	    	}
    	  });
	    
	    holder.imageView2.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View v) {
    	    	((MainActivity) context).adapterLinkComment(s_ids, s_names);
    	    	}
    	  });
	    
	    holder.imageView3.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View v) {
    	    	((MainActivity) context).editContact(s_ids, true, true);
    	    	}
    	  });
	
	    return rowView;
	  }
	  
	/**
	 * Parses with minute precision and returns seconds: id 0 gives date minus now, id 1 gives now
	 * minus date, and any other id gives 0.
	 */
	public long dTime(String DateTime, int id ) {
	    	Calendar cal = Calendar.getInstance();
	    	// Both format and parse use the device's default time zone, so the stored date is read
	    	// as local time.
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	    	String date = sdf.format(cal.getTime());
	    	// Example: at 12:34:45 a missing date becomes "…12:34", which parses to 12:34:00, so
	    	// mode 1 returns 45.
	    	if(DateTime == null || DateTime.equals("null") || DateTime.equals("")) {
	    		DateTime = date;
	           } 
	    	
	    	long t1 = 0;
	    	long t2 = 0;
	    	long t3 = 0;
	    	
	    	Date d1 = null;
	        try {
	            d1 = sdf.parse(DateTime);
	        } catch (ParseException e) {
	        }
	        
	    	t1 = d1.getTime() / 1000;
	    	
	    	t2 = System.currentTimeMillis()/1000;
	    	
	    	if (id == 0 ) {
	    		t3 = t1 - t2;
	    	}
	    	
	    	if (id == 1 ) {
	    		t3 = t2 - t1;
	    	}
	    	return t3;
	    }
	
	/**
	 * Joins each date with its time by a space and returns the first moment minus the second in
	 * seconds, e.g. same date with "10:30" and "10:00" gives 1800.
	 */
	public long dTimeF(String d1, String t1, String d2, String t2 ) {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date f1 = null;
        Date f2 = null;
        try {
        	f1 = sdf.parse(d1+" "+t1);
        } catch (ParseException e) {
        }
        try {
        	f2 = sdf.parse(d2+" "+t2);
        } catch (ParseException e) {
        }
        	
    	long time1 = f1.getTime();
    	long time2 = f2.getTime();
    	
    	long t3 = 0;
    	long tt1 = time1/1000;
    	long tt2 = time2/1000;
    	t3 = tt1 - tt2;
    	return t3;
    }
	
	
	/**
	 * Opens the URL's stream on a background thread and decodes it into a bitmap; any exception is
	 * logged and yields null.
	 */
	private class DownloadImageTask extends
	AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;
		
		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}
		
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon11 = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				mIcon11 = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return mIcon11;
		}
		
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread, where touching the view is allowed; a null result clears the
			// image.
			bmImage.setImageBitmap(result);
		}
	}
	
	/**
	 * Holds the views looked up once per inflated row so rebinding avoids repeated findViewById
	 * calls.
	 */
	static class ViewHolder {
		public TextView textView1;
		public TextView textView2;
		public TextView textView3;
		public ImageView imageView1;
		public ImageView imageView2;
		public ImageView imageView3;
		public ImageView imageView4;
	}
	
}
