package com.jalsalor.utils;

import java.net.URI;

public class URLParser{
	public String username;
	public String password;
	public String host;
	public int port;
	public String path;
	public String urlInfo;
	public String userInfo;
	
	private String _url;
	private URI _uri;
	
	
    public URLParser(String url) {
	      _url = url;
	      _uri = URI.create(url);
	      this.username = null;
	      this.password = "";
	      this.urlInfo = "";
	      this.userInfo = "";
	      
	      parseUrlInfo();
	      if(!urlInfo.contains("http://"))
	    	  urlInfo = "http://" + urlInfo;
	    		  
	      _uri = URI.create(urlInfo);
	      this.host = _uri.getHost();
	      this.port = _uri.getPort();
	      if(this.port == -1)
	    	  this.port = 80;
	      
	      this.path = _uri.getPath();
    }

    private String getAuthority() {
        return userInfo+"@"+_uri.getHost()+":"+_uri.getPort();
    }
    
    private void parseUserInfo(){
    	String [] tokens = _url.replace("http://", "").split("@");
    	if(tokens.length > 1){
    		userInfo = "";
    		for(int i=0; i<tokens.length-1; i++){
        		if(userInfo == ""){
        			userInfo += tokens[i];
        		}else{
        			userInfo += "@"+tokens[i];
        		}
        	}
    	}   	
    }
    
    private void parseUrlInfo(){
    	parseUserInfo();
       
        if(userInfo != ""){
        	urlInfo = _url.replace(userInfo, "");
	    	String [] tokens = userInfo.split(":");
	    	username = tokens[0];
	    	
	    	// The password is taken only when the user info holds exactly one colon; otherwise it
	    	// stays empty.
	    	if(tokens.length == 2){
	    		password = tokens[1];
	    	}
    	}else{
    		urlInfo = _url;
    	}
        
        urlInfo = urlInfo.replace("@", "");
    }

}
