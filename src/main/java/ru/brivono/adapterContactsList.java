/*
 * Shows saved contacts as rows of name and phone, built from parallel id, phone and name lists
 * indexed by position, with ids setting the row count. The delete icon passes the row's id and
 * name to MainActivity.adapterDeleteContactList, so the Activity must be a MainActivity. dTime and
 * dTimeF return differences in whole seconds between times written as yyyy-MM-dd HH:mm, parsed in
 * the device's default time zone.
 */
package ru.brivono;

import android.annotation.SuppressLint;
import android.app.Activity;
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

public class adapterContactsList extends ArrayAdapter<String> {
	
	private final Activity context;
	private final ArrayList<String> ids;
	private final ArrayList<String> phones;
	private final ArrayList<String> names;

	
	static class ViewHolder {
		public TextView textView1;
		public TextView textView2;
		public ImageView imageView1;
	}
	 
	public adapterContactsList(Activity context, ArrayList<String> ids, ArrayList<String> phones, ArrayList<String> names) {	
		super(context, R.layout.cl_view, ids);
		this.context = context;

		this.ids = ids;
		this.names = names;
		this.phones = phones;
	}
	
	@SuppressLint("ResourceAsColor") 
	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;
			// Child views are inflated and cached only for a new row; recycled rows reuse the
			// holder from their tag.
			if (rowView == null) {
				LayoutInflater inflater = context.getLayoutInflater();  
				rowView = inflater.inflate(R.layout.cl_view, null, true);  
				
				holder = new ViewHolder();
				holder.textView1 = (TextView) rowView.findViewById(R.id.text1);
				holder.textView2 = (TextView) rowView.findViewById(R.id.text2);
				holder.imageView1 = (ImageView) rowView.findViewById(R.id.image1);
				
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}
			
			
			
			
			final String s_ids    		= ids.get(position);
			final String s_names 		= names.get(position);
			final String s_phones       = phones.get(position);
			
			
			holder.textView1.setText(s_names);
			holder.textView2.setText(s_phones);
			
			
			// Reassigned on each bind so the click uses this row's id and name.
			holder.imageView1.setOnClickListener(new View.OnClickListener(){ 
	    	      @Override
	    	      public void onClick(View v) { 
	    	    	  ((MainActivity) context).adapterDeleteContactList(s_ids, s_names);
	    	      } 
	    	 });
			
			return rowView;
		}

	/**
	 * Returns the seconds between the given minute and now: direction 0 gives date minus now, 1
	 * gives now minus date, and any other value gives 0. A null, "null" or empty date becomes the
	 * current minute, so with direction 1 at 12:05:30 it returns 30. Today's date at 12:00,
	 * checked at 12:05:30 with direction 1, gives 330.
	 */
	public long dTime(String date, int direction) {
		
	    Calendar c = Calendar.getInstance(); 
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	    String formattedDate = formatter.format(c.getTime());
		if(date==null || date.equals("null") || date.equals("")){
			date = formattedDate;
		}
		
		Date d = null;
		try {
			d = formatter.parse(date);
		} catch (ParseException e) {}
		
	    long t1 = d.getTime()/1000L;
	    long t2 = System.currentTimeMillis()/1000L;
	    long t3 = 0;
	    
	    if(direction == 0){
	    	t3 = t1 - t2;
	    }
	    
	    if(direction == 1){
	    	t3 = t2 - t1;
	    }
	    
	    return t3;
	}
	
	/**
	 * Returns the seconds from the second date and time to the first, after joining each pair with
	 * a space before parsing. On the same date, times 10:30 and 10:00 give 1800, and swapping them
	 * gives -1800.
	 */
	public long dTimeF(String date, String time, String date2, String time2) {
		

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date d = null;
		Date d2 = null;
		try {
			d = formatter.parse(date + " " + time);
		} catch (ParseException e) {}

		try {
			d2 = formatter.parse(date2 + " " + time2);
		} catch (ParseException e) {}
		
	    long time_result = d.getTime();
	    long time_result2 = d2.getTime();
	    
	    long t1 = time_result/1000L;
	    long t2 = time_result2/1000L;
	    long t3 = t1 - t2;
	    
	    return t3;
	   
	}
	
	/**
	 * Downloads a bitmap on a background thread and shows it in the given ImageView on the main
	 * thread, or clears the image when loading fails.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

		@Override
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

		@Override
	    protected void onPostExecute(Bitmap result) {
	        bmImage.setImageBitmap(result);
	    }
	}
}
