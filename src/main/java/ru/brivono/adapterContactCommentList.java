/*
 * Binds a conversation's comments to list rows from parallel lists that share one index per
 * comment. The ids list is handed to ArrayAdapter, so its size sets the row count and each other
 * list must be at least that long. getView reuses rows through ViewHolder. It marks comments whose
 * author equals user_id with a blue bubble and a delivery status, and wires the delete icon to
 * MainActivity.deleteContactComment, so the Activity passed in must be a MainActivity.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class adapterContactCommentList extends ArrayAdapter<String> {
	
	private final Activity context;
	private final ArrayList<String> ids;
	private final ArrayList<String> dates;
	private final ArrayList<String> names;
	private final ArrayList<String> comments;
	private final ArrayList<String> users;
	/**
	 * Delivery status codes as strings, compared with the CommonUtilities comment constants; they
	 * are shown only for the current user's own comments.
	 */
	private final ArrayList<String> statuses;
	/**
	 * The current user's id as text; it is matched by string equality against users, so "7" and
	 * "07" count as different.
	 */
	private final String user_id;
	
	static class ViewHolder {
		public TextView textView1;
		public TextView textView2;
		public TextView textView3;
		public TextView textView4;
		public ImageView imageView1;
		public RelativeLayout relativeLayout1;
	  }
	 
	public adapterContactCommentList(Activity context, 
			ArrayList<String> ids, 
			ArrayList<String> dates,
			ArrayList<String> names,
			ArrayList<String> comments,
			ArrayList<String> users,
			ArrayList<String> statuses,
			String user_id) {
		super(context, R.layout.cc_view, ids);
		this.context = context;
		this.ids = ids;
		this.names = names;
		this.users = users;
		this.dates = dates;
		this.comments = comments;
		this.user_id = user_id;
		this.statuses = statuses;
	}
	
	@SuppressLint("ResourceAsColor") 
	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;
			// A null convertView means there is no recycled row, so the row is inflated once and
			// its child views cached in the tag; otherwise the cached holder is reused.
			if (rowView == null) {
				LayoutInflater inflater = context.getLayoutInflater();  
				rowView = inflater.inflate(R.layout.cc_view, null, true);  
				
				holder = new ViewHolder();
				holder.textView1 = (TextView) rowView.findViewById(R.id.text1);
				holder.textView2 = (TextView) rowView.findViewById(R.id.text2);
				holder.textView3 = (TextView) rowView.findViewById(R.id.text3);
				holder.textView4 = (TextView) rowView.findViewById(R.id.text4);
				holder.imageView1 = (ImageView) rowView.findViewById(R.id.image1);
				holder.relativeLayout1 = (RelativeLayout) rowView.findViewById(R.id.rl_in);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}
			
			
			
			
			final String s_ids   = ids.get(position);
			final String s_names = names.get(position);
			final String s_dates = dates.get(position);
			final String s_comments = comments.get(position);
			final String s_users = users.get(position);
			final String s_statuses = statuses.get(position);
			holder.textView2.setText(s_dates);
			holder.textView1.setText(s_names);
			holder.textView3.setText(s_comments);
			
			
			
			// Every branch sets the background, so a recycled row never keeps the previous
			// comment's bubble.
			if(s_users.equals(user_id)){
				holder.relativeLayout1.setBackgroundResource(R.drawable.comment_blue); 
			} else {
				holder.relativeLayout1.setBackgroundResource(R.drawable.comment_white); 
			}
			
			// Maps the code to text: "0" to message_status_00, then send 1, not read 2, delivered
			// 3 and read 4 to _01 through _04. Other users' comments get an empty label.
			if(s_users.equals(user_id)){
				if(s_statuses.equals("0")){
					holder.textView4.setText(context.getString(R.string.message_status_00));
				}
				
				if(s_statuses.equals(CommonUtilities.COMMENT_SEND)){
					holder.textView4.setText(context.getString(R.string.message_status_01));
				}
				
				if(s_statuses.equals(CommonUtilities.COMMENT_NOTREAD)){
					holder.textView4.setText(context.getString(R.string.message_status_02));
				}
				
				if(s_statuses.equals(CommonUtilities.COMMENT_DELIVERED)){
					holder.textView4.setText(context.getString(R.string.message_status_03));
				}
				
				if(s_statuses.equals(CommonUtilities.COMMENT_READ)){
					holder.textView4.setText(context.getString(R.string.message_status_04));
				}
				
			} else {
				holder.textView4.setText("");
			}
			
			
			
			
			// The listener is set on each bind so it captures this position's comment id, not the
			// id of the row the view was recycled from.
			holder.imageView1.setOnClickListener(new View.OnClickListener(){
	    	      @Override
	    	      public void onClick(View v) {
	    	    	  ((MainActivity) context).deleteContactComment(s_ids);
	    	      } 
	    	 });
			
			
			
			return rowView;
		}

	/**
	 * Loads a bitmap from the given URL on a background thread and sets it into the ImageView on
	 * the main thread. Any failure yields a null bitmap, which clears the image.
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
