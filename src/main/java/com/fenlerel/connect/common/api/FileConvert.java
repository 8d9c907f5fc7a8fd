/*
 * Declares three anonymous "fc" commands on the applications server, under "/events": one lists
 * the target formats for a source format, one starts a conversion from a request, and one checks a
 * job's status by ID.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;

import com.fenlerel.connect.common.fc.FileConvertRequest;
import com.fenlerel.connect.common.fc.FileConvertStatus;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Server;

import java.util.List;

@Path("fc")
@Server(value = Server.Type.applications, resource = "/events")
public interface FileConvert {

    /**
     * Anonymous authorisation applies to this command and the two below.
     */
    @Command("formats-by-source")
    @Description("Used internaly by svc-alpha and svc-beta")
    @Authorisation(Authorisation.Type.anonymous)
    public @NonNull List<String> formatsBySource(@Description("jpg") @Param("source") @NonNull String source);

    @Command("status")
    @Description("Used internaly by svc-alpha and svc-beta")
    @Authorisation(Authorisation.Type.anonymous)
    public @NonNull FileConvertStatus status(@Description("Id of the job") @Param("id") String id);

    /**
     * Returns the same FileConvertStatus type as status, so its result can be handled the same
     * way.
     */
    @Command("start")
    @Description("Used internaly by svc-alpha and svc-beta")
    @Authorisation(Authorisation.Type.anonymous)
    public @NonNull FileConvertStatus start(@Description("...") @Param("request") @NonNull FileConvertRequest request);

    /**
     * Same string as the "source" parameter key of formatsBySource.
     */
    String UPLOADSOURCE = "source";
}
