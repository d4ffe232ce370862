/*
 * Speaks a minimal HTTP/1.0 GET over a raw socket. The first call to getResponseCode or
 * getResponseMessage connects, sends the request and reads every header line up to the blank line,
 * filling the status, content type and last-modified fields. After that the socket stream sits at
 * the start of the body, which readLine returns line by line until the server closes the
 * connection. getContentType and getLastModified do not connect, so they hold values only after
 * one of those two calls.
 */
package checkweb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class HttpConnection {

   URL server;
   Socket toServer;
   DataInputStream serverIn;
   OutputStream serverOut;
   
   /**
    * 500 stays as the code when no status line is read.
    */
   int responseCode=500;
   String responseMessage="";
   String contentType=null;
   /**
    * 0 means there was no Last-Modified header, or it did not parse.
    */
   long lastModified=0;
   /**
    * Set true before the headers are read and never reset, even by close, so a closed connection
    * is not reopened.
    */
   boolean connected = false;
   /**
    * Raw header lines in arrival order, with the status line first.
    */
   ArrayList<String> headers = new ArrayList<String>();
      
   public HttpConnection(String urlName) throws MalformedURLException{
      server = new URL(urlName);
   }
   
   /**
    * Throws until connect has run, and again after close, since both of those states leave
    * serverIn null.
    */
   public String readLine() throws IOException{
   	if (serverIn == null) throw new IOException("No connection to server");
    return serverIn.readLine();	
   }
   
   /**
    * Each stream is closed and nulled only if present, so a second close does nothing more.
    */
   public void close() throws IOException{
   	 if (serverIn != null) {
   	 	serverIn.close();
   	 	serverIn=null;
   	 }
   	 if (serverOut != null) {
   	 	serverOut.flush();
   	 	serverOut.close();
   	 	serverOut=null;
   	 }
   	 if (toServer != null){
   	 	toServer.close();
   	 	toServer=null;
   	 }
   }
   
   public int getResponseCode() throws IOException{
   	  if (!connected) connect();
   	  return responseCode;
   }
   
   public String getResponseMessage() throws IOException{
   	  if (!connected) connect();
   	  return responseMessage;
   }
   
   public String getHeaderField(int i){
   		if (i < headers.size()) return headers.get(i);
   		else return null;
   }
   /**
    * Returns the text after the first space of the first header that begins with name, compared
    * case-sensitively; for name Server and header Server: abc it returns abc.
    */
   public String getHeaderField(String name){
   		for (int i=0; i<headers.size(); i++){
   			if (headers.get(i).startsWith(name)){
   				String header=headers.get(i);
   				int space;
   				if ((space=header.indexOf(' ')) != -1)
   					return header.substring(space).trim();
   			}
   		}
   		return null;
   }

   public String getContentType(){
   	  return contentType;
   }

   public long getLastModified(){
   	  return lastModified;
   }
   public InputStream getInputStream() throws IOException{
   		return serverIn;
   }
   
   public void connect() throws IOException{
   		if (connected) return; // already connected
   		int port = server.getPort();
      	// -1 means the URL gave no port.
      	if (port == -1) port=80;
     	toServer = new Socket(server.getHost(), port);
   		serverIn = new DataInputStream(toServer.getInputStream());
   		serverOut=toServer.getOutputStream();
   		serverOut.write(request(server));
   		serverOut.flush();
   		String line="";
   		boolean headerLine=true;
   		connected = true;
   		// The loop stops at end of stream or at the first empty or whitespace-only line, which
   		// ends the headers.
   		while ((line=serverIn.readLine()) != null && line.trim().length() != 0){
   			headers.add(line);
   			if (headerLine){
       			headerLine=false;      			
      			String fields[]=line.split(" ");
      			// For HTTP/1.0 404 Not Found the split gives four fields, the code is 404, and the
      			// message starts after the second space at index 12, giving Not Found.
      			if (fields.length > 2 || fields[0].startsWith("HTTP")) {
     				responseCode = Integer.parseInt(fields[1]);
     				int i=line.indexOf(' ',line.indexOf(' ')+1);
     				if (i > 0 && i < line.length())
     					responseMessage=line.substring(i+1);
      			}
     		}
   			// Header names match case-insensitively; 13 and 14 are the lengths of the two
   			// prefixes.
   			if (line.regionMatches(true, 0, "Content-Type:", 0, 13)) 
   				contentType=line.substring(13).trim();
   			if (line.regionMatches(true, 0, "Last-Modified:", 0, 14))
   				try {
   					// Parses RFC 1123 dates with English day and month names; a date that fails to
   					// parse leaves lastModified at 0.
   					lastModified=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(line.substring(14).trim()).getTime();
   				} 
   				catch (ParseException e) {
   				}
   		}
   }
      
   public byte[] request(URL url){
      // For /x?q=1 the request line is GET /x?q=1 HTTP/1.0, and an empty path becomes /.
      String res = url.getPath() + ((url.getQuery() == null) ? "" : "?" + url.getQuery());
      if (!res.startsWith("/")) res = "/" + res;
      // HTTP/1.0 lets the server close the connection after the body, which is how readLine
      // reaches null.
      StringBuffer request = new StringBuffer("GET " + res + " HTTP/1.0\r\n");
      request.append("Host: " + url.getHost() + "\r\n");
      request.append("User-Agent: Mozilla/5.0 (Windows) Gecko/20041110 Firefox/1.0\r\n");
      request.append("Accept: text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2\r\n");
      request.append("Accept-Language: it\r\n");
      request.append("\r\n");
      // Encoded with the platform default charset.
      return request.toString().getBytes();
   }
   

}
