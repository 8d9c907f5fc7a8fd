/*
 * A generic holder that pairs a result of type T with the count of write operations behind it.
 * Apart from the String constructor, it only stores and returns those two values.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;

import java.util.ArrayList;
import java.util.List;

@Description("Result returned by the files-sync api methods. It wraps the results returned by the files api and adds write operations count (writeOpsCount). " +
                 "The result object could be FileResult, Long, Pager etc.")
@Example("")
public class FileSyncResult<T> {
    private int writeOpsCount;
    private T result;

    public FileSyncResult() {
    }

    /**
     * Chooses the result by comparing v, ignoring case, with the simple names Pager, Long,
     * FileResult, Boolean, StreamCreateResponse and List; for example, "long" picks a Long of 10.
     * The casts are unchecked, so a mismatched T fails only where the caller uses the result. An
     * unmatched v leaves result null, a null v throws NullPointerException, and writeOpsCount is 5
     * in every case.
     */
    public FileSyncResult(String v) {
        if(v.equalsIgnoreCase(Pager.class.getSimpleName())){
           result = (T) new Pager<>("");
        }else if (v.equalsIgnoreCase(Long.class.getSimpleName())){
            result = (T) new Long(10);
        }else if(v.equalsIgnoreCase(FileResult.class.getSimpleName())){
            result = (T) new FileResult("");
        }else if(v.equalsIgnoreCase(Boolean.class.getSimpleName())){
            result = (T) new Boolean(true);
        }else if(v.equalsIgnoreCase((StreamCreateResponse.class.getSimpleName()))){
            result = (T) new StreamCreateResponse("");
        }else if (v.equalsIgnoreCase(List.class.getSimpleName())){
            List l = new ArrayList();
            l.add(new Details("test1"));
            l.add(new Details("test2"));
            result = (T) l;
        }
        writeOpsCount =5;
    }

    /**
     * Takes result first and count second.
     */
    public FileSyncResult(T result, int writeOpsCount) {
        this.result = result;
        this.writeOpsCount = writeOpsCount;
    }

    public T getResult() {
        return result;
    }

    public int getWriteOpsCount() {
        return writeOpsCount;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public void setWriteOpsCount(int writeOpsCount) {
        this.writeOpsCount = writeOpsCount;
    }
}
