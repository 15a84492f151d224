/*
 * Lists points by name, each with a toggle button and an edit button, from parallel lists read at
 * the same position. The deleted value drives both the look and the action: null, "null", empty or
 * "0" show the hide icon and black text and call adapterPointDelete on click. "1" shows the
 * restore icon and gray text and calls adapterPointRestore. The edit button always calls
 * adapterPointEdit with the row id. Views are recycled through a ViewHolder, and the context must
 * be the MainActivity.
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
 * ids both backs the row count and is the key sent to MainActivity.
 */
public class adapterPointsList extends ArrayAdapter<String> {
	private final Activity context;
	private final ArrayList<String> ids;
	private final ArrayList<String> names;
	private final ArrayList<String> deleted;
	
	

	/**
	 * names and deleted must hold at least as many entries as ids.
	 */
	public adapterPointsList(Activity context, ArrayList<String> ids, ArrayList<String> names, ArrayList<String> deleted) {
		super(context, R.layout.p_view, ids);
		this.context = context;
		this.ids = ids;
		this.names = names;
		this.deleted = deleted;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;
		final ViewHolder holder;
	    if(rowView==null) {
	      rowView= context.getLayoutInflater().inflate(R.layout.p_view, null, true);
	      holder = new ViewHolder();
	      // textView1 is bound to the view with id text2 in p_view; no other text view is looked
	      // up.
	      holder.textView1 = (TextView) rowView.findViewById(R.id.text2);
	      holder.imageView1 = (ImageView) rowView.findViewById(R.id.image1);
	      holder.imageView2 = (ImageView) rowView.findViewById(R.id.image2);
	      rowView.setTag(holder);
	    } else {
	    	holder = (ViewHolder) rowView.getTag();
	    }
	    
	    final String s_ids = ids.get(position);
	    final String s_names = names.get(position);
	    final String s_deleted = deleted.get(position);
	    
	    holder.textView1.setText(s_names);
	    
	    // The literal string "null" is treated like a real null, as are empty strings, and all
	    // count as not deleted.
	    if(s_deleted == null || s_deleted.equals("null") || s_deleted.equals("")) {
	    	holder.imageView1.setImageResource(R.drawable.gt_hide_point);
	    	holder.textView1.setTextColor(getContext().getResources().getColor(R.color.text_black));
           } else {
        	// Integer.valueOf throws on text that is not an integer, so deleted must hold a number
        	// when it is not empty.
        	if (Integer.valueOf(s_deleted) == 1) {
        		holder.imageView1.setImageResource(R.drawable.gt_restore);
        		holder.textView1.setTextColor(getContext().getResources().getColor(R.color.text_gray));
           	}
        	if (Integer.valueOf(s_deleted) == 0) {
        		holder.imageView1.setImageResource(R.drawable.gt_hide_point);
        		holder.textView1.setTextColor(getContext().getResources().getColor(R.color.text_black));
           	}
           }
	    
	    
	    
	    
	    // обработка нажатия кнопок
	    holder.imageView1.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	    	  // The click repeats the same test on the captured value, so the action always
	    	  // matches the icon drawn for this row.
	    	  if(s_deleted == null || s_deleted.equals("null") || s_deleted.equals("")) {
	        	  ((MainActivity) context).adapterPointDelete(s_ids, s_names);
	           } else {
	        	  if (Integer.valueOf(s_deleted) == 1) {
	        		  ((MainActivity) context).adapterPointRestore(s_ids, s_names);
	        		}
	        	  if (Integer.valueOf(s_deleted) == 0) {
	        		  ((MainActivity) context).adapterPointDelete(s_ids, s_names);
	        		}
	           }
	      }
	    });
	    
	    // обработка нажатия кнопок
	    holder.imageView2.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	    	  ((MainActivity) context).adapterPointEdit(s_ids);
	      }
	    });
	    
	    
	    return rowView;
	  }
	
	/**
	 * Downloads and decodes an image on a background thread and sets it, or null after a logged
	 * failure, on the given view.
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
			bmImage.setImageBitmap(result);
		}
	}
	
	/**
	 * Holds the name view and two buttons so each recycled row skips findViewById.
	 */
	static class ViewHolder {
		public TextView textView1;
		public ImageView imageView1;
		public ImageView imageView2;
		
	}
	
}
