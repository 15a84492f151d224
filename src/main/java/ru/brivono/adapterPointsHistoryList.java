/*
 * Shows a history of points: each row displays a name, a user name and a date-time string taken
 * from parallel lists by position. The hides value chooses the notification icon, with 0 showing
 * it on and 1 or 2 showing it off, while the first button always shows the hide icon. Both buttons
 * call MainActivity.adapterPointDeleteFromHystory with the row's point id rather than its own id,
 * plus a mode number and matching title and message strings. Rows are recycled through a
 * ViewHolder kept in the view tag.
 */
package ru.brivono;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * The ids list sets the row count; point_ids is what the buttons actually send.
 */
public class adapterPointsHistoryList extends ArrayAdapter<String> {
	private final Activity context;
	private final ArrayList<String> ids;
	private final ArrayList<String> point_ids;
	private final ArrayList<String> names;
	private final ArrayList<String> user_names;
	private final ArrayList<String> hides;
	private final ArrayList<String> datetime;
	

	/**
	 * Arguments arrive with datetime before user_names, unlike the field order, so callers must
	 * pass the lists in exactly this order.
	 */
	public adapterPointsHistoryList(Activity context, ArrayList<String> ids, ArrayList<String> point_ids, ArrayList<String> names, ArrayList<String> datetime,  ArrayList<String> user_names, ArrayList<String> hides) {
		// ArrayAdapter counts rows from ids, so every other list must be at least that long.
		super(context, R.layout.h_view, ids);
		this.context = context;
		this.ids = ids;
		this.point_ids = point_ids;
		this.names = names;
		this.user_names = user_names;
		this.hides = hides;
		this.datetime = datetime;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;
		final ViewHolder holder;
	    // Only a new row is inflated and searched for its views; a recycled one returns its holder
	    // from the tag.
	    if(rowView==null) {
	      rowView= context.getLayoutInflater().inflate(R.layout.h_view, null, true);
	      holder = new ViewHolder();
	      holder.textView1 = (TextView) rowView.findViewById(R.id.text1);
	      holder.textView2 = (TextView) rowView.findViewById(R.id.text2);
	      holder.textView3 = (TextView) rowView.findViewById(R.id.text3);
	      holder.imageView1 = (ImageView) rowView.findViewById(R.id.image1);
	      holder.imageView2 = (ImageView) rowView.findViewById(R.id.image2);
	      rowView.setTag(holder);
	    } else {
	    	holder = (ViewHolder) rowView.getTag();
	    }
	    
	    final String s_ids = ids.get(position);
	    final String s_point_ids = point_ids.get(position);
	    final String s_names = names.get(position);
	    final String s_datetime = datetime.get(position);
	    final String s_user_names = user_names.get(position);
	    final String s_hides = hides.get(position);
	    
	    holder.textView1.setText(s_names);
	    holder.textView2.setText(s_user_names);
	    holder.textView3.setText(s_datetime);
	    
	    // Integer.valueOf throws on null or non-numeric text, so hides must hold a plain integer.
	    if (Integer.valueOf(s_hides) == 0) {
	    	holder.imageView1.setImageResource(R.drawable.gt_hide_point);
	    	holder.imageView2.setImageResource(R.drawable.gt_notification_on);
	    }
	    
	    // Values 1 and 2 give the same icons; they are tested separately but render alike.
	    if (Integer.valueOf(s_hides) == 1) {
	    	holder.imageView1.setImageResource(R.drawable.gt_hide_point);
	    	holder.imageView2.setImageResource(R.drawable.gt_notification_off);
	    }
	    
	    if (Integer.valueOf(s_hides) == 2) {
	    	holder.imageView1.setImageResource(R.drawable.gt_hide_point);
	    	holder.imageView2.setImageResource(R.drawable.gt_notification_off);
	    }
	    
	    // обработка нажатия кнопок
	    holder.imageView1.setOnClickListener(new View.OnClickListener() {
	      // Mode 1 pairs with the delete title and message; the strings are resolved at click time
	      // from the current context.
	      @Override
	      public void onClick(View v) {
	    	  ((MainActivity) context).adapterPointDeleteFromHystory(s_point_ids, s_names, 1, context.getString(R.string.edit_point_delete_title), context.getString(R.string.edit_point_delete_message_delete), false);
	      }
	    });
	    
	    // обработка нажатия кнопок
	    holder.imageView2.setOnClickListener(new View.OnClickListener() {
	      // Mode 2 pairs with the notification title and message but goes to the same MainActivity
	      // method as the delete button.
	      @Override
	      public void onClick(View v) {
	    	  ((MainActivity) context).adapterPointDeleteFromHystory(s_point_ids, s_names, 2, context.getString(R.string.edit_point_notification_title),context.getString(R.string.edit_point_notification_message_delete), false);
	      }
	    });
	    
	    
	    return rowView;
	  }
	
	/**
	 * Fetches a bitmap from a URL off the UI thread, logs any failure and hands the result,
	 * possibly null, to the image view.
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
			// Runs on the UI thread after the download, so a failed fetch clears the image.
			bmImage.setImageBitmap(result);
		}
	}
	
	/**
	 * Caches the three text views and two image views of one inflated h_view row.
	 */
	static class ViewHolder {
		public TextView textView1;
		public TextView textView2;
		public TextView textView3;
		public ImageView imageView1;
		public ImageView imageView2;
		
	}
	
}
