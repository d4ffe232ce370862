/*
 * Checks one URL on its own thread and keeps a per-host disk copy of its text body, reporting the
 * outcome to a table row or to the console. run opens an HttpConnection and rejects non-200 or
 * declared non-text responses. It skips the download when the server date equals the cached file's
 * date. Otherwise it streams the body to a temp file while comparing it line by line with the
 * cached copy, and the temp file replaces the cache only when the two differ.
 */
package checkweb;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.swing.JTable;

public class FetchURL extends Thread  {
   String urlName;
   JTable table;
   int row;
   OutputStream output;   
   OutputStream content=null;
   
   public FetchURL(String urlName, int row, JTable table) {
  		this.urlName=urlName;
   		this.table=table;
   		this.row = row;
   		// The constructor starts the thread itself, so creating a FetchURL launches the check; the
   		// fields are assigned before start so run sees them.
   		start();
   }
   
   /**
    * Synchronized on this instance; row selects the table line, column 1 is the state column, and
    * a null table sends the message to the console prefixed by the URL.
    */
   synchronized void println(String message){
   	  if (table == null) System.out.println(urlName + "--->" + message);
   	  else table.setValueAt(message, row, 1);
   }
   
   public void run() {
      try {
      	 HttpConnection conn = new HttpConnection(urlName);
      	 int response=conn.getResponseCode();
      	 if (response != 200){
      	 	println("HTTP response code: " + response + " " + conn.getResponseMessage());
      	 	conn.close();
  	      	return;
      	 }
      	 else if (conn.getContentType() != null && !conn.getContentType().startsWith("text")){
      	 	println("Content type is different from <text>");
      	 	conn.close();      	 	
      	 	return;
      	 }
      	 println("server contacted");
      	 long lastModified=conn.getLastModified();
      	 // With no usable Last-Modified header the current time is stored instead, so the date
      	 // shortcut below does not match on the next run and the content comparison decides.
      	 if (lastModified == 0)
      	 	lastModified=System.currentTimeMillis();
      	
         URL url = new URL(urlName);
         String path = url.getPath();
         if (path.length()==0) path = "/";
         if (path.endsWith("/")) path += "index.html";
         File cacheFolder = new File("cache/" + url.getHost());
         if (!cacheFolder.exists()) cacheFolder.mkdir();         
         // Path /a/b.html maps to cache/<host>/a.b.html, and a trailing slash maps to index.html;
         // a query such as x=1/2 appends ^x=1.2.html.
         String cacheFileName = cacheFolder.toString()+ path.charAt(0) + path.substring(1).replace('/','.')
         	+ ((url.getQuery() != null)? "^" + url.getQuery().replace('*','.').replace(':','.').replace('/','.') + ".html" : "");
         File cacheFile=new File (cacheFileName);
          
         LineNumberReader cache=null;
         boolean same=false;
      	 if (cacheFile.exists()){
      	 	// Equal dates mean the cache was written from this same server version, because each
      	 	// update stamps the file with the server date below.
      	 	if (lastModified == cacheFile.lastModified())
      	 	{
      	 		conn.close();
      	 		println("No changes");
      	 		return;
      	 	}
      		cache = new LineNumberReader(new FileReader(cacheFile, StandardCharsets.ISO_8859_1));
      		// same starts true only when a cached copy exists, and it turns false at the first
      		// differing or missing cached line.
      		same=true;
      	 }
      	 // verifica se il contenuto è uguale a quello ultimo scaricato
      	
		File tempFile = File.createTempFile("check", null, cacheFolder);
      	PrintWriter out = new PrintWriter(new FileWriter(tempFile, StandardCharsets.ISO_8859_1));
      	String line;
      	while ((line=conn.readLine()) != null){
      		out.println(line);
      		if (same){
      			String otherLine = cache.readLine();
      			if (otherLine == null) same=false;
      			else if (line.compareTo(otherLine) != 0) same=false;
      		}
      	}
      	// Leftover cached lines mean the new body is shorter than the cached one, so it still
      	// counts as changed.
      	if (same && cache.readLine() != null) same=false;
      	conn.close();
      	out.close();
      	if (cache != null) cache.close();
      	// Unchanged content keeps the old file and its date, and the temp copy is discarded.
      	if (same) {
      	 	tempFile.delete();      	 
      	 	println("No changes");
        	return;	
      	}
      	// The old copy is removed first so the rename can take its name.
      	cacheFile.delete();
		tempFile.renameTo(cacheFile);
		// Stamping the server date onto the file is what lets the date check above skip later
		// downloads.
		cacheFile.setLastModified(lastModified);
      	println("Updated!");
      }catch (MalformedURLException e) {
         println("Bad URL");
      }
      catch (UnknownHostException e){
      	 println("Unknown host");
      }
      catch (ConnectException e) {
	     println("Unable to connect");
     }
     catch (IOException e) {
         println(e.toString());
      }     
      
   }
}
