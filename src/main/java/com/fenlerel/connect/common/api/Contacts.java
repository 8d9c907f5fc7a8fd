/*
 * Declares the "contacts" commands on the connect server: syncing contacts, paged loading and
 * searching, and tracking sync jobs. Calling syncWithId returns a job ID, and getProgress takes
 * that ID and returns a SyncProgress. Most of the read-only commands are marked @Transactionless,
 * whereas sync and sync-with-id are not. The two nested classes give the progress result type and
 * an example result for loadUpdatedContacts.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.ContactSearchResult;
import com.fenlerel.connect.common.beans.ContactSyncAction;
import com.fenlerel.connect.common.beans.PaginatedResults;
import com.fenlerel.connect.common.files.ListOptions;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Result;
import com.fenlerel.connect.common.io.Server;
import com.fenlerel.connect.common.io.Transactionless;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@Path("contacts")
@Server(value = Server.Type.connect, resource = "/api")
public interface Contacts {

    /**
     * Sync contacts.
     * @param contacts The parameter "contacts" is a list of sync actions with contacts to be added or removed.
     */
    @Command("sync")
    @Nullable Void sync(@Param("contacts") @NonNull List<ContactSyncAction> contacts);

    /**
     * Resolved and business contacts share one signature: nullable ListOptions in, a page of
     * AccountProfile out.
     */
    @Transactionless
    @Command("load-resolved-contacts")
    @NonNull PaginatedResults<AccountProfile> loadResolvedContacts(@Param("options") @Nullable ListOptions options);

    @Transactionless
    @Command("load-business-contacts")
    @NonNull PaginatedResults<AccountProfile> loadBusinessContacts(@Param("options") @Nullable ListOptions options);

    /**
     * Unlike the other commands, its example value comes from ExampleBuilder rather than a literal
     * string. A null "since" value is permitted by its annotation.
     */
    @Command("load-updated-contacts")
    @Description("Load all contacts updated since the provided date parameter")
    @Example(builder = ExampleBuilder.class)
    @Transactionless
    @NonNull PaginatedResults<AccountProfile> loadUpdatedContacts(@Param("since") @Description("The date of the latest known update")  @Nullable Date since, @Param("options") @Description("You can specify from which result to start and  how many results to have") @Example("test") @Nullable ListOptions options);

    @Transactionless
    @Command("load-contact-profile")
    @NonNull AccountProfile loadContactProfile(@Param("id") @Nullable String id);

    /**
     * Takes no parameters and returns a non-null Integer count.
     */
    @Command("total-accounts")
    @Transactionless
    @NonNull Integer getTotalAccountsInDatastore();

    /**
     * The three search commands take identical arguments under the same keys ("preffix",
     * "include-groups", "options") and differ only in their command names.
     */
    @Transactionless
    @Command("search-with-natives")
    @NonNull PaginatedResults<ContactSearchResult> searchWithNatives(@Param("preffix") @Nullable String prefix, @Param("include-groups") @NonNull Boolean includeGroups, @Param("options") @Nullable ListOptions options);

    @Transactionless
    @Command("search-with-natives-quick")
    @NonNull PaginatedResults<ContactSearchResult> searchWithNativesQuick(@Param("preffix") @Nullable String prefix, @Param("include-groups") @NonNull Boolean includeGroups, @Param("options") @Nullable ListOptions options);

    @Transactionless
    @Command("search")
    @NonNull PaginatedResults<ContactSearchResult> search(@Param("preffix") @Nullable String prefix, @Param("include-groups") @NonNull Boolean includeGroups, @Param("options") @Nullable ListOptions options);

    /**
     * The sync command returns nothing, while this one returns a nullable Long job ID that can
     * later be passed to getProgress.
     */
    @Command("sync-with-id")
    @Description("Same as sync but returns job ID")
    @Example("2")
    @Result("The newly created job ID.")
    public @Nullable Long syncWithId(@Description("List of action items, with contacts to be removed and contacts to be added.") @Example("test1,test2") @Param("contacts") @NonNull List<ContactSyncAction> contacts);

    /**
     * The ID parameter carries no nullability annotation, unlike the parameters of the other
     * commands.
     */
    @Command("get-progress")
    @Description("Returns the progress and completion date. for sync contacts operation.")
    @Example("50")
    @Result("A number indicating the percentage of work completed and the finish time of the task (if the task is completed)")
    public SyncProgress getProgress(@Description("Sync Operation Job ID") @Example("3") @Param("id") Long id);

    /**
     * Result of getProgress: it holds an error text and a finish time, and both stay null when the
     * no-argument constructor is used.
     */
    @Example("50")
    public static class SyncProgress {
        private String error;
        private Date finished;

        public SyncProgress() {

        }

        /**
         * Sets finished to the current time and stores the error argument.
         */
        public SyncProgress(String error) {
            this.error = error;
            finished = new Date();
        }

        /**
         * Records only the finish time and leaves the error null.
         */
        public SyncProgress(Date finished) {
            this.finished = finished;
        }

        public String getError() {
            return error;
        }

        /**
         * Returns this so that calls can be chained, whereas setFinished returns void.
         */
        public SyncProgress setError(String error) {
            this.error = error;
            return this;
        }

        public Date getFinished() {
            return finished;
        }

        public void setFinished(Date finished) {
            this.finished = finished;
        }

    }

    /**
     * Builds the sample page shown for loadUpdatedContacts: a random UUID string followed by a
     * list of two AccountProfile instances.
     */
    static public class ExampleBuilder implements Example.Builder {
        @Override
        public Object build() {
            return new PaginatedResults<>(UUID.randomUUID().toString(), Arrays.asList(new AccountProfile(""), new AccountProfile("")));
        }
    }
}
