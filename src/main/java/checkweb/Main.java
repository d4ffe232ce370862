/*
 * Starts the link checker. It reads a file of URLs given as the only argument and shows them in a
 * two-column read-only table with every state set to trying.... It then launches one FetchURL
 * thread per URL, and each thread writes its outcome into the matching row. The cache folder is
 * made first because each fetch creates its per-host subfolder inside it.
 */
package checkweb;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

public class Main extends JPanel {
   static final String WindowTitle = "Check web links";
   static final String cache = "cache";
   /**
    * Static so main can hand it to the fetch threads; it is assigned only when the panel is built.
    */
   static JTable table;
   
   public Main(Object urls[][]) {
      super(new GridLayout(1, 0));
      String[] colName = {"URL", "State"};

      table = new JTable(new DefaultTableModel(urls, colName)) {
	 public boolean isCellEditable(int row, int column) {
	     return false;
      	 }
      };
 

      table.setPreferredScrollableViewportSize(new Dimension(500, 200));
      table.setRowSelectionAllowed(false);
      JScrollPane scrollPane = new JScrollPane(table);
      add(scrollPane);
   }

   private static void createAndShowGUI(Object urls[][]) {      
      JFrame.setDefaultLookAndFeelDecorated(true);
      JFrame frame = new JFrame(WindowTitle);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      Main panel = new Main(urls);
      panel.setOpaque(true);
      frame.setContentPane(panel);
      frame.pack();
      frame.setVisible(true);
   }
   
   public static void main(String[] args) {
		// Any argument count other than one prints the usage line.
		if (args.length == 1) try {
	    File cacheFolder = new File(cache);
   	 	// Only cache itself is made here, and FetchURL's per-host mkdir needs it to exist.
   	 	if (!cacheFolder.exists()) cacheFolder.mkdir();
         LineNumberReader lnr = new LineNumberReader(new FileReader(args[0]));
		 String line;
		 ArrayList<String> lines = new ArrayList<String>();
		 while ((line=lnr.readLine()) != null){
   	 		line=line.trim();
	    	// Blank lines are dropped, so row k holds the k-th non-blank URL.
	    	if (line.length()!=0) lines.add(line);
		 }
		 lnr.close();
		 
		 Object urls[][] = new Object[lines.size()][2];
		 for (int k=0; k<lines.size(); k++){
		 	urls[k][0]=lines.get(k);
		 	urls[k][1]="trying...";
		 }
		 try {
            // A failure to set this look and feel is ignored and the default one stays.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
         } catch (Exception e) { }

	     createAndShowGUI(urls);

		// Threads start only after the GUI exists, since table is null before then and FetchURL
		// would print to the console instead; row k is paired with lines.get(k).
		for (int k=0; k<lines.size(); k++)
			 new FetchURL(lines.get(k), k, table);
 
		} catch (IOException e) {
	 		System.err.println(e);
		} else System.err.println("Usage: java checkweb.Main filename");   
   }

   
}
