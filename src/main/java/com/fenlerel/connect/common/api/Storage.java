package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.beans.AccountData;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Blockable;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.ResultBuilder;
import com.fenlerel.connect.common.io.Server;
import com.fenlerel.connect.common.io.Tag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Data storage
 */
@Path("storage")
@Server(resource = "/api", value = Server.Type.connect)
public interface Storage {
    /**
     * Store data item, specifying its id and string value.
     *
     * @param id   data id
     * @param data string value of the data to store.
     * @return none
     */
    @Description("Store data item. Specify id and data value.")
    @Authorisation(Authorisation.Type.user)
    @Command("store")
    @Nullable
    Void store(@Param("id") @Description("The id of the data item") @Example("remote-accounts") @NonNull String id,
                      @Param("data") @Description("The string value of the data item") @Example("1234567890abcdefghi") @Nullable String data);

    /**
     * Load data item with the specified id
     *
     * @param id id of the data
     * @return the data item, may be null
     */
    @Description("Load data with the specified id")
    @Authorisation(Authorisation.Type.user)
    @Command("load")
    @Example("example")
    @Nullable
    AccountData load(@Param("id") @Description("The id of the data item") @Example("remote-accounts") @NonNull String id);

    /**
     * Delete data item for account
     *
     * @param id id of the data to delete
     * @return nothing
     */
    @Description("Remove data item for account with specific id")
    @Authorisation(Authorisation.Type.user)
    @Command("remove")
    @Nullable
    Void remove(@Param("id") @Description("The id of the data item") @Example("remote-accounts") @NonNull String id);

    /**
     * Load items for this userId. If no ids specified - load entire user's data.
     *
     * @param ids ids to load. If the collection is empty or null, all ids will be loaded
     * @return collection of objects
     */
    @Description("Load multiple items at once. If no keys passed - return all data")
    @Tag("2")
    @Authorisation(Authorisation.Type.user)
    @Blockable(ResultBuilder.EmptyList.class)
    @Command("batch-load")
    @Example({"data1", "data2"})
    @NonNull
    List<AccountData> batchLoad(@Param("keys") @Description("Ids to load. If empty - return all data") @Nullable @Example({"key1", "key2"}) List<String> ids);

    /**
     * Load common items for this userId, if present
     *
     * @param ids ids to load. If the collection is empty or null, all ids will be loaded
     * @return collectin of objects
     */
    @Description("Load multiple common items at once. If no keys passed - return all data")
    @Authorisation(Authorisation.Type.user)
    @Command("batch-load-common")
    @Example({"key1", "key2"})
    @NonNull
    List<AccountData> batchLoadCommon(@Param("keys") @Description("Ids to load. If empty - return all data") @Nullable @Example({"key1", "key2"}) List<String> ids);

    /**
     * Update multiple entries at once
     *
     * @param actions actions to apply
     * @return timestamp of the batch operation or 0 if local
     */
    @Description("Update multiple items at once")
    @Tag("2")
    @Authorisation(Authorisation.Type.user)
    @Blockable(ResultBuilder.LongZero.class)
    @Command("batch-update")
    @Example("1234567890")
    @NonNull
    Long batchUpdate(@Param("actions") @Description("Actions batch to update on server") @Example("example") @NonNull ActionsBatch actions);

    /**
     * Update multiple common entries at once
     *
     * @param actions actions to apply
     * @return timestamp of the batch operation
     */
    @Description("Update multiple common items at once")
    @Authorisation(Authorisation.Type.user)
    @Command("batch-update-common")
    @Example("1234567890")
    @NonNull
    Long batchUpdateCommon(@Param("actions") @Description("Actions batch to update on server") @Example("example") @NonNull ActionsBatch actions);

    /**
     * Retrieve entry identified by a given key from the current user account.
     *
     * @param key The key of the blob
     * @return The requested entry
     */
    @Description({"Retrieve named blob from the user account",
            "If the blob is not found, all field values in the result will be null"})
    @Tag("2")
    @Authorisation(Authorisation.Type.user)
    @Command("bin-get")
    @Example("example")
    @NonNull
    BinBlob binGet(@Param("key") @Description("The key of the blob") @NonNull @Example("key") String key);


    /**
     * Retrieves multiple blobs from the user storage according to the provided key prefix.<br/>
     * The number of returned blobs is limited; the cursor can be used to continue the search.
     *
     * @param keyPrefix The prefix for search
     * @param limit     Limit to the number of retrieved blobs
     * @param cursor    The cursor to continue the search, or null if starting a new search
     * @return A list of retrieved blobs and a cursor indicating where to continue searching
     */
    @Description({"Retrieve blobs with specified key prefix from the user account",
            "There is limit to number of returned results",
            "To retrieve the rest of the results, the cursor field need to be passed to another bin-get-all command"})
    @Tag("2")
    @Authorisation(Authorisation.Type.user)
    @Command("bin-get-all")
    @Example("example")
    @NonNull
    BinPagedResult binGetAll(@Param("key-prefix") @Description("Prefix for the keys of the returned blobs") @NonNull @Example("key") String keyPrefix,
                             @Param("limit") @Description({"Limit to the number of returned blobs",
                                     "If there are more blobs, cursor field from the result can be used to continue the search"}) @NonNull @Example("10") Integer limit,
                             @Param("cursor") @Description("Cursor to continue the search, or null if starting a new search") @Nullable @Example("CjgSMmoQbXMtY29ubmVjdC1sb2NhbHIeCxIPU3Vic2NyaXB0aW9uS2V5IglHSkRILUpSVFoMGAAgAA") String cursor);

    /**
     * Retrieves multiple blobs from the user storage according to the provided keys.
     *
     * @param keys The keys to search by
     * @return list of blobs
     */
    @Description("Retrieve named blobs from the user account")
    @Tag("2")
    @Authorisation(Authorisation.Type.user)
    @Command("bin-get-keys")
    @Example("example")
    @NonNull
    List<BinBlob> binGetKeys(@Param("keys") @Description("The keys of the blobs") @NonNull @Example("keys") List<String> keys);

    /**
     * Retrieves keys of multiple blobs from the user storage according to the provided prefix.<br/>
     * The number of returned keys is limited; the cursor can be used to continue the search.<br/>
     * The value field of the result blobs will be null.
     *
     * @param keyPrefix The prefix for search
     * @param limit     Limit to the number of retrieved blobs
     * @param cursor    The cursor to continue the search, or null if starting a new search
     * @return A list of retrieved blobs and a cursor indicating where to continue searching
     */
    @Description({"Retrieve blob keys with specified key prefix from the user account",
            "There is limit to number of returned results",
            "To retrieve the rest of the results, the cursor field need to be passed to another bin-list command",
            "The value field in the result list is always null"})
    @Tag("2")
    @Authorisation(Authorisation.Type.user)
    @Command("bin-list")
    @Example("example")
    @NonNull
    BinPagedResult binList(@Param("key-prefix") @Description("Prefix for the keys of the returned blob keys") @NonNull @Example("key") String keyPrefix,
                           @Param("limit") @Description({"Limit to the number of returned blob keys",
                                   "If there are more blob keys, cursor field from the result can be used to continue the search"}) @NonNull @Example("10") Integer limit,
                           @Param("cursor") @Description("Cursor to continue the search, or null if starting a new search") @Nullable @Example("CjgSMmoQbXMtY29ubmVjdC1sb2NhbHIeCxIPU3Vic2NyaXB0aW9uS2V5IglHSkRILUpSVFoMGAAgAA") String cursor);

    /**
     * Updates or creates an entry in the current user account.<br/>
     * The update is performed only if the last known timestamp matches the stored one.<br/>
     * For new entries the last known timestamp field MUST be -1
     *
     * @param key                 The key of the blob
     * @param value               the blob
     * @param lastKnownTimestamp The last known timestamp
     * @return Operation result
     */
    @Description({"Put named blob into the user account",
            "Blob is updated only if last-known-timestamp matches current timestamp",
            "If last-known-timestamp is null, the blob must not exist"})
    @Tag("2")
    @Authorisation(Authorisation.Type.user)
    @Command("bin-put")
    @Example("example")
    @NonNull
    BinUpdateResult binPut(@Param("key") @Description("The key of the blob") @NonNull @Example("key") String key,
                           @Param("value") @Description("The blob itself encoded by the client application as text") @Nullable @Example("value") String value,
                           @Param("last-known-timestamp") @Description({"The last known timestamp of the blob, or null if the blob is being created",
                                   "For new bins the lastknowntimestamp MUST be -1"}) @Nullable @Example("1476255765") Long lastKnownTimestamp);


    /**
     * Deletes the entry identified by a given key from the current user account.<br/>
     * The deletion is performed only if the last known timestamp matches the stored one.<br/>
     * The last known timestamp field MUST not be null
     *
     * @param key                 The key of the blob
     * @param lastKnownTimestamp The last known timestamp
     * @return Operation result
     */
    @Description({"Delete named blob from the user account",
            "Blob is deleted only if last-known-timestamp matches current timestamp"})
    @Tag("2")
    @Authorisation(Authorisation.Type.user)
    @Command("bin-delete")
    @Example("example")
    @NonNull
    BinUpdateResult binDelete(@Param("key") @Description("The key of the blob") @NonNull @Example("key") String key,
                              @Param("last-known-timestamp") @Description("The last known timestamp of the blob. Cannot be null") @Nullable @Example("1476255765") Long lastKnownTimestamp);

    /**
     * Request body for batchUpdate and batchUpdateCommon: an ordered list of set and remove
     * actions. The empty Example value marks it as sample data for the command documentation.
     */
    @Example("")
    class ActionsBatch {
        /**
         * Starts as an empty mutable list, so a batch built with the no-argument constructor can
         * take actions at once. setActions and the list constructor replace it with the caller's
         * list.
         */
        private List<Action> actions = new ArrayList<>();

        public ActionsBatch() {
        }

        // Sample batch with three empty actions
        public ActionsBatch(String blank) {
            actions = new ArrayList<>();
            actions.add(new Action());
            actions.add(new Action());
            actions.add(new Action());
        }

        /**
         * Keeps the given list itself, so later changes to that list show up in the batch. A null
         * argument leaves actions null, and the builder would then fail on add.
         */
        public ActionsBatch(List<Action> actions) {
            this.actions = new ArrayList<>();
            this.actions = actions;
        }

        /**
         * Each call returns a new builder with its own empty batch.
         */
        public static BatchBuilder builder() {
            return new BatchBuilder();
        }

        public List<Action> getActions() {
            return actions;
        }

        public void setActions(List<Action> actions) {
            this.actions = actions;
        }

        /**
         * Adds actions to the batch in call order. Nothing merges or removes duplicates, so two
         * actions on the same key both stay in the list.
         */
        public static class BatchBuilder {
            private ActionsBatch batch = new ActionsBatch();

            /**
             * Adds a set action. A null value is stored as given.
             */
            public BatchBuilder set(String key, String value) {
                batch.getActions().add(new Action(key, value, ActionType.set));
                return this;
            }

            /**
             * Adds a remove action. Its data is always null.
             */
            public BatchBuilder remove(String key) {
                batch.getActions().add(new Action(key, null, ActionType.remove));
                return this;
            }

            /**
             * Returns the builder's own batch, not a copy. Calls made on the builder after build()
             * still change that batch.
             */
            public ActionsBatch build() {
                return batch;
            }
        }
    }

    /**
     * One page of results for bin-get-all and bin-list. A non-null cursor means more results may
     * follow; pass it back in the next call to continue.
     */
    @Example("example")
    class BinPagedResult {
        private List<BinBlob> blobs;
        private String cursor;

        public BinPagedResult() {
        }

        /**
         * Sample result: an empty page with a null cursor, meaning the search has no more results.
         */
        public BinPagedResult(String blank) {
            this.blobs = new ArrayList<>();
            this.cursor = null;
        }

        /**
         * Keeps the given list as is; a null list is allowed.
         */
        public BinPagedResult(List<BinBlob> blobs, String cursor) {
            this.blobs = blobs;
            this.cursor = cursor;
        }

        public List<BinBlob> getBlobs() {
            return blobs;
        }

        /**
         * Null when the search is complete. Otherwise pass this value as the cursor parameter of
         * the next call.
         */
        public String getCursor() {
            return cursor;
        }

        public void setBlobs(List<BinBlob> blobs) {
            this.blobs = blobs;
        }

        public void setCursor(String cursor) {
            this.cursor = cursor;
        }
    }

    /**
     * A stored key/value entry with its timestamp. binPut and binDelete compare that timestamp as
     * last-known-timestamp for their optimistic concurrency check.
     */
    @Example("example")
    class BinBlob {
        private String key;
        private String value;
        private long timestamp;

        public BinBlob() {
        }

        /**
         * Sample blob: the key and value both take the argument, and the timestamp is the current
         * time.
         */
        public BinBlob(String blank) {
            this.key = blank;
            this.value = blank;
            // Milliseconds since the epoch, as from Date.getTime.
            this.timestamp = new Date().getTime();
        }

        public BinBlob(String key, String value, long timestamp) {
            this.key = key;
            this.value = value;
            this.timestamp = timestamp;
        }

        public String getKey() {
            return key;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getValue() {
            return value;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Outcome of binPut or binDelete, together with the timestamp that the result reports.
     */
    @Example("example")
    class BinUpdateResult {
        /**
         * success means the write was applied. mismatchingTimestamp means last-known-timestamp did
         * not match the stored one and nothing was changed.
         */
        public enum BinResultCode {
            success,
            mismatchingTimestamp
        }

        private BinResultCode resultCode;
        private long timestamp;

        public BinUpdateResult() {
        }

        /**
         * Sample result: success with the current time in milliseconds.
         */
        public BinUpdateResult(String blank) {
            this.resultCode = BinResultCode.success;
            this.timestamp = new Date().getTime();
        }

        public BinUpdateResult(BinResultCode resultCode, long timestamp) {
            this.resultCode = resultCode;
            this.timestamp = timestamp;
        }

        public BinResultCode getResultCode() {
            return resultCode;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setResultCode(BinResultCode resultCode) {
            this.resultCode = resultCode;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * A single step of an ActionsBatch. Key, data and type are all nullable here, and an action
     * made with the no-argument constructor leaves all three null.
     */
    @Example("key")
    class Action {
        private String key;
        private String data;
        private ActionType type;

        public Action() {
        }

        /**
         * Sets only the key; data and type stay null.
         */
        public Action(String key) {
            this.key = key;
        }

        public Action(String key, String data, ActionType type) {
            this.key = key;
            this.data = data;
            this.type = type;
        }

        public String getData() {
            return data;
        }

        public String getKey() {
            return key;
        }

        public ActionType getType() {
            return type;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setType(ActionType type) {
            this.type = type;
        }

        /**
         * For example, "set(theme)". When a field is unset, it prints as "null".
         */
        @Override
        public String toString() {
            return type + "(" + key + ")";
        }
    }

    /**
     * The operations an Action can carry: set writes data under its key, and remove deletes the
     * key.
     */
    enum ActionType {
        set,
        remove
    }
}
