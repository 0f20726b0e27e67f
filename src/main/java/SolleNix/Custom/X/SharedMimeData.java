package SolleNix.Custom.X;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A rudimentary implementation of MIME type classification
 * done to the freedesktop.org shared-mime-info standard.
 */
public class SharedMimeData {
	private static Map<String,Set<String>> mimetoglobmap = new HashMap<String,Set<String>>();
	private static Map<String,Set<String>> globtomimemap = new HashMap<String,Set<String>>();
	/**
	 * Insertion order is kept, so getMimeTypeFromMagic returns matches in the order types first
	 * appear in the magic files.
	 */
	private static Map<String,List<Map<String,?>>> mimetomagicmap = new LinkedHashMap<String,List<Map<String,?>>>();
	/**
	 * Each inner set is one group of names for the same type. getAlias finds a group by a linear
	 * scan.
	 */
	private static Set<Set<String>> aliases = new HashSet<Set<String>>();
	private static Map<String,Set<String>> parenttypes = new HashMap<String,Set<String>>();
	
	private final static String   indent = "indent";
	private final static String   offset = "offset";
	private final static String   value_length = "value_length";
	private final static String   value = "value";
	private final static String   mask = "mask";
	private final static String   word_size = "word_size";
	private final static String   range_length = "range_length";
	
 static FileFilter xmlfilter;
 
 static{
  xmlfilter=new FileFilter(){
  	public boolean accept(File f){
     return f.getName().toLowerCase().endsWith(".xml");
  	}
  };
  loadMimeData();
 }
 
	private SharedMimeData(){}
	
	/**
	 * (Re)loads all known MIME data to SharedMimeData structures on
	 * platforms whose file system follow the locations as defined in
	 * freedesktop.org's shared-mime-info standard.
	 */
	public static void loadMimeData(){
 /*   globs - loaded, no weighted support
     magic - loaded
     aliases - loaded
     treemagic - skipped
     generic-icons - skipped
     icons - skipped
     mime.cache - skipped
     subclasses - loaded
  */
 String[] xdgMimePath = XUtils.getXDGMimePath();
	 // Every structure is cleared first, so a reload replaces all earlier data instead of adding
	 // to it.
	 mimetoglobmap.clear();
 	globtomimemap.clear();
 	mimetomagicmap.clear();
 	aliases.clear();
 	parenttypes.clear();
 	
		for(int i=0; i<xdgMimePath.length; i++){
	  // Null entries in the XDG path are skipped.
	  if(xdgMimePath[i]==null)continue;
	  loadGlobData(new File(xdgMimePath[i],"globs"));
	  loadMagicData(new File(xdgMimePath[i],"magic"));
	  File aliases = new File(xdgMimePath[i],"aliases");
	  File subclasses = new File(xdgMimePath[i],"subclasses");
 	 // The plain aliases and subclasses files are preferred. The XML definitions under MEDIA and
 	 // the directory itself are read only when neither file exists.
 	 if(aliases.exists()||subclasses.exists()){
 		 loadAliases(aliases);
 	  loadParents(subclasses);
 	 }else{
 	  loadExtraData(new File(xdgMimePath[i],"MEDIA"));
       loadExtraData(new File(xdgMimePath[i]));
 	 }
		}
	}
	
 private static void loadGlobData(File file){
  if(!(file.exists()&&file.isFile()))return;
  BufferedReader r = null;
  try{
  	r = new BufferedReader(new FileReader(file));
   String l = r.readLine();
   while(l!=null){
    if(l.length()!=0&&!l.startsWith("#")){
     int cindex = l.indexOf(":");
     if(cindex!=-1){
        String mime = l.substring(0,cindex);
        String glob = l.substring(cindex+1);
     	 Set<String> temp = mimetoglobmap.get(mime);
     	 if(temp==null){
     		 temp = new LinkedHashSet<String>();
      	mimetoglobmap.put(mime,temp);
      }
      temp.add(glob);
     	 temp = globtomimemap.get(glob);
     	 if(temp==null){
     		 temp = new LinkedHashSet<String>();
      	globtomimemap.put(glob,temp);
      }
      temp.add(mime);
     }
    }
    l = r.readLine();
   }
  }catch(Exception e){
  }finally{
   try{r.close();}catch(Exception e){}
  }
 }
 
 private static void loadMagicData(File file){
  if(!(file.exists()&&file.isFile()))return;
  BufferedInputStream s = null;
  try{
   s = new BufferedInputStream(new FileInputStream(file));
   byte[] bl = readStreamLine(s); //skip magic identifier
   while((bl = readStreamLine(s))!=null){ //get priority and mime type header
    String l = new String(bl);
    // For a header like "[50:text/plain]" this takes the text after the first colon and drops the
    // last byte, giving "text/plain".
    String mime = l.substring(l.indexOf(":")+1,l.length()-1);
    List<Map<String,?>> temp = mimetomagicmap.get(mime);
    if(temp==null){
     temp = new ArrayList<Map<String,?>>();
     mimetomagicmap.put(mime,temp);
    }
    // A rule with an unknown flag comes back as null and is left out.
    while(isNextLineRule(s)){
     Map<String,?> rule = parseMagicRule(s);
     if(rule!=null)temp.add(rule);
    }
   }
  }catch(Exception e){
  }finally{
   try{s.close();}catch(Exception e){}
  }
 }
 
 private static byte[] readStreamLine(InputStream s)throws IOException{
 	int[] chars = readTillChar(s,'\n');
 	if(chars==null)return null;
 	byte[] bytes = stripAndConvert(chars);
  // A line with only a newline strips to zero bytes, so blank lines are skipped by reading the
  // next one.
  if(bytes.length==0)return readStreamLine(s);
  return bytes;
 }
 
 private static boolean isNextLineRule(InputStream s)throws IOException{
  // mark/reset only works because the caller passes a BufferedInputStream. This peeks one byte so
  // a '[' section header is left for readStreamLine.
  s.mark(1);
 	int next = s.read();
 	s.reset();
 	return next!='['&&next!=-1;
 }
 
 private static int[] readTillChar(InputStream s,int chr)throws IOException{
  return readTillChar(s,new int[]{chr});
 }
 
 private static int[] readTillChar(InputStream s,int[] chr)throws IOException{
  // Sorting is needed because the terminators are looked up with a binary search. The caller's
  // array is sorted in place.
  Arrays.sort(chr);
 	List<Integer> word = new ArrayList<Integer>();
  int c = s.read();
  while(c!=-1&&Arrays.binarySearch(chr,c)<0){
   word.add(c);
  	c = s.read();
  }
  // A null result only means end of stream with nothing read. Otherwise the terminator, or -1 at
  // end of stream, is always kept as the last element, so callers can tell which one stopped the
  // read.
  if(c==-1&&word.size()==0)return null;
  word.add(c);
  int[] arr = new int[word.size()];
  for(int i=0; i<arr.length; i++){
   arr[i]=word.get(i);
  }
  return arr;
 }
 
 /**
  * Drops the last element, which is the terminator that readTillChar appends, and narrows each
  * value to a byte.
  */
 private static byte[] stripAndConvert(int[] a){
  byte[] arr = new byte[a.length-1];
  for(int i=0; i<arr.length; i++){
   arr[i]=(byte)a[i];
  }
  return arr;
 }
 
 private static Map<String,?> parseMagicRule(InputStream s)throws IOException{
  Map<String,Object> props = new HashMap<String,Object>();
 	// The indent is the text before '>'. When the line has no indent, the map gets no indent key
 	// and readers treat it as level 0.
 	byte[] bl = stripAndConvert(readTillChar(s,new int[]{'>','\n'}));
 	if(bl.length!=0)props.put(indent,Integer.valueOf(new String(bl)));
 	bl = stripAndConvert(readTillChar(s,new int[]{'=','\n'}));
 	// The offset text is split on ':' and each piece is later tried as a separate offset.
 	if(bl.length!=0)props.put(offset,new String(bl).split(":"));
 	// The two bytes after '=' give the length of the value, high byte first. That many raw bytes
 	// follow, and a mask has the same length.
 	bl = new byte[]{(byte)s.read(),(byte)s.read()};
 	int length = ((bl[0]&0xff)<<8)+(bl[1]&0xff);
  props.put(value_length, length);
 	bl = new byte[length];
 	if(s.read(bl)!=length)throw new IOException();
  props.put(value,bl);
  byte[] valuebytes = bl;
 	int next = s.read();
 	while(next!=-1&&next!='\n'){
 		switch(next){
   case('&'):
    bl = new byte[length];
    if(s.read(bl)!=length)throw new IOException();
    props.put(mask,bl);
    // The value is masked here, once, so a lookup only has to mask the file's bytes.
    for(int m=0; m<length; m++)valuebytes[m]&=bl[m];
    next = s.read();
    break;
   case('~'):
    int[] ia = readTillChar(s,new int[]{'+','\n'});
    bl = stripAndConvert(ia);
    if(bl.length!=0)props.put(word_size,Integer.valueOf(new String(bl)));
    // Carries the terminator on so a following '+' section, a newline, or the end of the stream is
    // handled by the loop.
    next = ia[ia.length-1];
    break;
   case('+'):
    ia = readTillChar(s,'\n');
   	bl = stripAndConvert(ia);
    if(bl.length!=0)props.put(range_length,Integer.valueOf(new String(bl)));
    next = ia[ia.length-1];
    break;
   default:
    // An unknown flag discards the rest of the line, and the rule comes back as null.
    readTillChar(s,'\n');
   	return null;
  	}
  	if(next==-1)break;
 	}
 	return props;
 }
 
 private static void loadAliases(File file){
  if(!(file.exists()&&file.isFile()))return;
  BufferedReader r = null;
  try{
  	r = new BufferedReader(new FileReader(file));
   String l = r.readLine();
   while(l!=null){
    if(l.length()!=0&&!l.startsWith("#")){
     String[] sa = l.split(" ");
     int i = 0;
     Set<String> sl = null;
     // The line joins the group of the first of its names that is already known. If none is known,
     // a new group is started, so names are merged into existing groups.
     while(i<sa.length&&sl==null){
      sl = getAlias(sa[i]);
      i++;
     }
     if(sl==null){
      sl = new LinkedHashSet<String>();
      aliases.add(sl);
     }
     sl.addAll(Arrays.asList(sa));
    }
    l = r.readLine();
   }
  }catch(Exception e){
  }finally{
   try{r.close();}catch(Exception e){}
  }
 }
 
 private static void loadParents(File file){
  if(!(file.exists()&&file.isFile()))return;
  BufferedReader r = null;
  try{
  	r = new BufferedReader(new FileReader(file));
   String l = r.readLine();
   while(l!=null){
    if(l.length()!=0&&!l.startsWith("#")){
     // Each line is "type parent"; the parent is added to the type's set.
     String[] sa = l.split(" ");
     Set<String> parents = parenttypes.get(sa[0]);
     if(parents==null){
      parents = new HashSet<String>();
      parenttypes.put(sa[0], parents);
     }
     if(sa.length>1)parents.add(sa[1]);
    }
    l = r.readLine();
   }
  }catch(Exception e){
  }finally{
   try{r.close();}catch(Exception e){}
  }
 }
 
	private static void loadExtraData(File file){
	 //reads mime-type definitions from the XML files in this directory tree
	 if(!(file.exists()&&file.isDirectory()))return;
	 File[] f = file.listFiles(xmlfilter);
	 for(int i=0; i<f.length; i++){
	 	try{
  		MimeTypeSourceXML n = new MimeTypeSourceXML(f[i]);
	   NodeList entries = n.getRoot().getElementsByTagName("mime-type");
	   // Each mime-type element adds its type and its alias names to one alias group. Its
	   // sub-class-of types are recorded as parents.
	   for(int i1=0; i1<entries.getLength(); i1++){ //collect alias and parent type names of each entry
	   	Element e = (Element)entries.item(i1);
	    String mimetype = e.getAttribute("type");
	    Set<String> alias = getAlias(mimetype);
	    if(alias==null){
	     alias=new LinkedHashSet<String>();
	   		aliases.add(alias);
	    }
	    alias.add(mimetype);
	    NodeList nl = e.getElementsByTagName("alias");
	    for(int i2=0; i2<nl.getLength(); i2++)alias.add(((Element)nl.item(i2)).getAttribute("type"));
	    Set<String> parents = parenttypes.get(mimetype);
	    if(parents==null){
	     parents = new HashSet<String>();
	     parenttypes.put(mimetype, parents);
	    }
	    nl = e.getElementsByTagName("sub-class-of");
	    for(int i2=0; i2<nl.getLength(); i2++)parents.add(((Element)nl.item(i2)).getAttribute("type"));
	   }
	  }catch(Exception e){}
	 }
	 File[] d = file.listFiles(XUtils.dirfilter);
	 for(int i=0; i<d.length; i++){
	  loadExtraData(d[i]);
	 }
	}
	
	/**
	 * Returns the MIME type classifications in use for the
	 * data file matching the provided Glob string.<br><br>
	 * 
	 * Ex. getMimeTypeForGlob("*.pdf").
	 */
	public static String[] getMimeTypeForGlob(String a){
	 Set<String> types = globtomimemap.get(a);
	 // The exact glob is tried first, then its lower-case form, so "*.PDF" can still find "*.pdf".
	 if(types==null)types=globtomimemap.get(a.toLowerCase());
	 if(types!=null)return types.toArray(new String[types.size()]);
	 return null;
	}
	
	public static String[] getGlobsForMimeType(String a){
	 Set<String> globs = mimetoglobmap.get(a);
	 if(globs!=null)return globs.toArray(new String[globs.size()]);
	 return null;
	}
	
	/**
	 * Returns the MIME type used for the data file type matching
	 * that of the provided file extension.
	 */
	public static String[] getMimeType(String a){
		// An extension like "pdf" becomes "*.pdf". An argument that already starts with "*." is
		// passed through unchanged.
		if(!a.startsWith("*."))a="*."+a;
		return getMimeTypeForGlob(a);
	}
	
	/**
	 * Returns the MIME type classifications in use for the provided
	 * data file based off tests performed according to the freedesktop.org
	 * shared-mime-info standard listed under /mime/magic.
	 */
	public static String[] getMimeTypeFromMagic(File file){
		RandomAccessFile r = null;
  try{
   r = new RandomAccessFile(file,"r");
   List<String> matches = new ArrayList<String>();
   for(Map.Entry<String,List<Map<String,?>>> entry: mimetomagicmap.entrySet()){
    List<Map<String,?>> entrylist = entry.getValue();
    // Holds one result per indent level for the rule group being tested. It is cleared whenever a
    // group ends.
    Map<Integer,Boolean> indentTestMap = new TreeMap<Integer,Boolean>();
    Iterator<Map<String,?>> i = entrylist.iterator();
    Map<String,?> next = null;
    while(i.hasNext()||next!=null){
     Map<String,?> test = next==null?i.next():next;
     next = i.hasNext()?i.next():null;
     Integer ti = (Integer)test.get(indent);
     if(ti==null)ti=0;
     Boolean testresult = indentTestMap.get(ti);
     // A level that already matched is not tested again in the same group, but the group still
     // ends below.
     String[] offsets = (String[])test.get(offset);
     byte[] comparison_bytes = (byte[])test.get(value);
     byte[] maskbytes = (byte[])test.get(mask);
     Integer range = (Integer)test.get(range_length);
     if(range==null)range=1;
     // The first offset, or one of the range-1 positions after it, whose bytes equal the value
     // marks this level true; the file's bytes are masked first, as the value was when it was
     // read. If none matches, the level stays false.
     for(int indexval=0; indexval<offsets.length&&!Boolean.TRUE.equals(testresult); indexval++){
      int index = Integer.parseInt(offsets[indexval]);
      // One read covers every position of the range.
      r.seek(index);
      byte[] window = new byte[comparison_bytes.length+range-1];
      r.read(window);
      for(int ri=0; ri<range&&!Boolean.TRUE.equals(testresult); ri++){
       byte[] testbytes = Arrays.copyOfRange(window, ri, ri+comparison_bytes.length);
       for(int m=0; maskbytes!=null&&m<testbytes.length; m++)testbytes[m]&=maskbytes[m];
       if(Arrays.equals(comparison_bytes, testbytes)){
        indentTestMap.put(ti, testresult = true);
       }else{
        indentTestMap.put(ti, false);
       }
      }
     }
     Integer nti = null;
     // A group ends at the last rule or when the next rule is at indent 0. The type matches only
     // if every level recorded for the group is true. After the first match the remaining groups
     // of that type are skipped.
     if(next==null||(nti=(Integer)next.get(indent))==null||nti==0){
      boolean result = true;
      for(Map.Entry<Integer,Boolean> val: indentTestMap.entrySet())result=result&&val.getValue();
      indentTestMap.clear();
      if(result){
       matches.add(entry.getKey());
       break;
      }
     }
    }
   }
   return matches.toArray(new String[matches.size()]);
  }catch(IOException e){
   // Any read or open failure gives null rather than a partial list.
   return null;
  }finally{
   try{r.close();}catch(Exception e){}
  }
	}
	
	private static Set<String> getAlias(String type){
	 for(Set<String> s: aliases){
	  if(s.contains(type))return s;
	 }
	 return null;
	}
	
	public static String[] getAliases(String name){
	 Set<String> s = getAlias(name);
	 if(s!=null)return s.toArray(new String[s.size()]);
	 return null;
	}
	
	public static String[] getParentTypes(String mimetype){
	 Set<String> s = parenttypes.get(mimetype);
	 if(s!=null)return s.toArray(new String[s.size()]);
	 return null;
	}
	
	public static Process updateMimeDatabase(File dir)throws IOException{
		return Runtime.getRuntime().exec(new String[]{"update-mime-database",dir.getPath()}, null, null);
	}
	
	/**
	 * A slot stays null when starting the command for that directory fails.
	 */
	public static Process[] updateMimeDatabase(){
		String[] dirs = XUtils.getXDGMimePath();
		Process p[] = new Process[dirs.length];
		for(int i=0; i<dirs.length; i++){
		 try{
			 p[i] = Runtime.getRuntime().exec(new String[]{"update-mime-database",dirs[i]}, null, null);
		 }catch(Exception e){}
		}
		return p;
	}

}
