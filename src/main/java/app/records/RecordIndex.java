package app.records;

import app.holders.IntHolder;
import app.ixbeto.DictionaryManager;
import markup.codec.HtmlNode;
import util.debug.DebugLog;

public class RecordIndex
{
    HtmlNode root;
    
    protected static boolean readRecordRange(HtmlNode nd, IntHolder start, IntHolder count)
    {
        DebugLog.assertTrue(nd != null);
        DebugLog.assertTrue(nd.getType() == 9);
        DebugLog.assertTrue(nd.getFirstChild() != null);
        DebugLog.assertTrue(nd.getFirstChild().getType() == 1 || 
            nd.getFirstChild().getType() == 7);
        DebugLog.assertTrue(nd.getFirstChild().getNextSibling() == null || 
            nd.getFirstChild().getNextSibling().getType() == 8);
        
        HtmlNode ref = nd.getFirstChild();
        
        if (ref.getType() != 7)
            return false;
        
        String rv = ref.getAttr(1);
        
        if (rv == null)
            return false;
        
        DebugLog.assertTrue(rv.startsWith("rec://"));
        
        int t = 6;
        
        start.value = 0;
        
        while(t < rv.length() && rv.charAt(t) >= '0' && rv.charAt(t) <= '9')
        {
            start.value *= 10;
            start.value += rv.charAt(t) - '0';
            t++;
        }
        
        t++;
        count.value = 0;
        
        while(t < rv.length() && rv.charAt(t) >= '0' && rv.charAt(t) <= '9')
        {
            count.value *= 10;
            count.value += rv.charAt(t) - '0';
            t++;
        }
        
        return true;
    }
    
    /**
     * A type 7 child gives its key from attribute 2 when that is present. Otherwise the key is the
     * text of the text node inside it, or of the first child itself when that is already text.
     */
    protected static String getNodeKey(HtmlNode nd)
    {
        DebugLog.assertTrue(nd != null);
        DebugLog.assertTrue(nd.getType() == 9);
        DebugLog.assertTrue(nd.getFirstChild() != null);
        DebugLog.assertTrue(nd.getFirstChild().getNextSibling() == null || 
            nd.getFirstChild().getNextSibling().getType() == 8);

        HtmlNode ref = nd.getFirstChild();
        
        if (ref.getType() == 7)
        {
            if (ref.getAttr(2) != null)
                return ref.getAttr(2);
            
            ref = ref.getFirstChild();
        }
        
        DebugLog.assertTrue(ref != null);
        DebugLog.assertTrue(ref.getType() == 1);
        
        return DictionaryManager.extractText(ref);
    }
    
    /**
     * For a link entry the text is taken from inside the type 7 child, so the link's attributes
     * are not part of the value.
     */
    protected static String getNodeValue(HtmlNode nd)
    {
        DebugLog.assertTrue(nd != null);
        DebugLog.assertTrue(nd.getType() == 9);
        DebugLog.assertTrue(nd.getFirstChild() != null);
        DebugLog.assertTrue(nd.getFirstChild().getNextSibling() == null || 
            nd.getFirstChild().getNextSibling().getType() == 8);
        
        HtmlNode ref = nd.getFirstChild();
        
        if (ref.getType() == 7)
        {
            ref = ref.getFirstChild();
            
            DebugLog.assertTrue(ref != null && ref.getNextSibling() == null);
        }
        
        DebugLog.assertTrue(ref.getType() == 1);
        
        return DictionaryManager.extractText(ref);
    }
    
    public RecordIndex(HtmlNode n)
    {
        setRoot(n);
    }
    
    /**
     * Clears the old root first, so a null argument leaves the index empty.
     */
    public void setRoot(HtmlNode n)
    {
        root = null;
        
        if (n != null)
        {
            DebugLog.assertTrue(n.getType() == 0 && n.getLastChild() != null);
            DebugLog.assertTrue(n.getLastChild() == n.getFirstChild());
            DebugLog.assertTrue(n.getLastChild().getType() == 8);
            
            root = n;
        }
    }

    /**
     * The first entry whose key equals the argument decides the result, so later duplicates are
     * never reached. Returns false for a null key, for no match, or when the matching entry is not
     * a link.
     */
    public boolean findRecordRange(String key, IntHolder idx, IntHolder count)
    {
        if (key == null)
            return false;
        
        for(HtmlNode nd = root; nd != null; nd = nd.getNextNode())
        {
            if (nd.getType() != 9)
                continue;
            
            String k = getNodeKey(nd);
            
            if (k != null && k.compareTo(key) == 0)
                return readRecordRange(nd, idx, count);
        }
        
        return false;
    }
    
    /**
     * Same scan as findRecordRange, returning the entry text, or null for a null key or no match.
     */
    public String lookupValue(String key)
    {
        if (key == null)
            return null;
        
        for(HtmlNode nd = root; nd != null; nd = nd.getNextNode())
        {
            if (nd.getType() != 9)
                continue;

            String k = getNodeKey(nd);
            
            if (k != null && k.compareTo(key) == 0)
                return getNodeValue(nd);
        }
        
        return null;
    }
}
