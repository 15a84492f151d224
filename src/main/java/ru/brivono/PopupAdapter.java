/*
 * Fills the map's marker info windows from JSON kept in each marker's snippet. getInfoWindow
 * returns null, so the map keeps its default frame and asks getInfoContents for the inner view.
 * getInfoContents inflates info_window, hides its two action icons, and uses readJson on the
 * snippet's "type" value to pick what the three text lines show.
 */
package ru.brivono;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;

class PopupAdapter implements GoogleMap.InfoWindowAdapter  
{ 
  LayoutInflater inflater=null; 
  
  PopupAdapter(LayoutInflater inflater) { 
    this.inflater = inflater; 
  } 

  @Override 
  public View getInfoWindow(Marker marker) { 
    return(null); 
  } 

  @Override 
  public View getInfoContents(Marker marker)  
  {
	String name = marker.getTitle();
    String snippet = marker.getSnippet();
    
    View popup = inflater.inflate(R.layout.info_window, null); 
    ImageView icon = (ImageView) popup.findViewById(R.id.icon); 
    TextView tv1=(TextView)popup.findViewById(R.id.title); 
    TextView tv2=(TextView)popup.findViewById(R.id.tv_point_comment_title); 
    TextView tv3=(TextView)popup.findViewById(R.id.date); 
    
    ImageView iv_1=(ImageView)popup.findViewById(R.id.iv_contact_edit_navigation); 
    iv_1.setVisibility(View.GONE);
    iv_1.setOnClickListener(new View.OnClickListener(){ 
	      @Override
	      public void onClick(View v) {
	    	  
	      } 
	    }); 
    
    
    
    ImageView iv_2=(ImageView)popup.findViewById(R.id.iv_contact_edit_locationa); 
    iv_2.setVisibility(View.GONE);
    iv_2.setOnClickListener(new View.OnClickListener(){ 
	      @Override
	      public void onClick(View v) {
	    	  
	      } 
	    }); 

    String http_type;
    String http_user;
    String http_date;
    String http_users;
    String http_accuracy;
    // A snippet that is null, "null" or empty leaves the layout's own texts, and so does a type
    // other than zone, point or contact.
    if(snippet != null && !snippet.equals("null") && !snippet.equals("")){
    	
	    http_type = readJson(snippet, "type");
	    if(http_type.equals("zone")){
	    	http_user = readJson(snippet, "user");
	    	http_users = readJson(snippet, "users");
	    	tv1.setText(name);
	        tv2.setText(http_user);
	        tv3.setText(http_users);
	    }
	    
	    if(http_type.equals("point")){
	    	http_user = readJson(snippet, "user");
	    	http_date = readJson(snippet, "date");
	    	
	    	tv1.setText(name);
	        tv2.setText(http_user);
	        tv3.setText(http_date);
	    }
	    
	    // Contact markers ignore the title. The first line shows the user, then the date, then the
	    // accuracy, each one line higher than for points.
	    if(http_type.equals("contact")){
	    	http_user = readJson(snippet, "user");
	    	http_date = readJson(snippet, "date");
	    	http_accuracy = readJson(snippet, "accuracy");
	    	
	    	tv1.setText(http_user);
	        tv2.setText(http_date);
	        tv3.setText(http_accuracy);
	    }
	
	}
    
    

    return(popup); 
  } 
  
  
  /**
   * Returns the named field of a JSON object as text. When the text is not a JSON object or lacks
   * the key it returns an empty string, so callers never get null; for example, reading "user"
   * from {"type":"zone"} gives an empty string.
   */
  public String readJson(String rjson, String bTag){
		String responce = "";

		try{
			JSONObject enj = new JSONObject(rjson);
			responce = enj.getString(bTag);
		} catch(Exception e){ 
			Log.e("Json","readJson: " + e.toString());
		}
		return responce;
	}

}
