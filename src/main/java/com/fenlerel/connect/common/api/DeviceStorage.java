/*
 * Declares commands under "device-storage", served from the applications server at "/events", that
 * keep string values for a device under string IDs. Values can be stored one at a time or as a
 * map, and can be loaded, removed or listed page by page. Every command carries the tag "2" and
 * returns either Void, a DeviceDataResult, or a page of them.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;

import com.fenlerel.connect.common.beans.DeviceDataResult;
import com.fenlerel.connect.common.beans.PaginatedResults;
import com.fenlerel.connect.common.files.ListOptions;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Server;
import com.fenlerel.connect.common.io.Tag;

import java.util.Map;

@Path("device-storage")
@Server(value = Server.Type.applications, resource = "/events")
public interface DeviceStorage {

    /**
     * Both the ID and the value are non-null strings; the value can be any serialized text.
     */
    @Tag("2")
    @Command("store-device-data")
    @Description("Stores non personal device data with id String and serialized value as String also")
    @Example("example")
    public Void storeNonPersonalDeviceData(
            @Description("Id key of the device data to be stored")
            @Example("id")
            @Param("id")
            @NonNull String id,
            @Description("Value of type String. Might be any string.")
            @Example("value")
            @Param("value")
            @NonNull String value
            );

    /**
     * Bulk version of the single store: each map entry is one ID-value pair, and the whole map is
     * sent under the "data" key.
     */
    @Tag({"2"})
    @Command("store-device-data-bulk")
    @Description("Stores non personal device data bulk with id-value map")
    @Example("example")
    public Void storeNonPersonalDeviceDataBulk(
            @Description("Id-Value map to store bulk device data")
            @Example("data")
            @Param("data")
            @NonNull Map<String, String> data);

    /**
     * The result is wrapped in a DeviceDataResult rather than returned as a bare string.
     */
    @Tag("2")
    @Command("load-device-data")
    @Description("Loads non personal device data wrapped in DeviceDataResult by passed id String key")
    @Example("example")
    public DeviceDataResult loadNonPersonalDeviceData(
            @Description("Id key of the device data to be loaded")
            @Example("id")
            @Param("id")
            @NonNull String id);

    /**
     * Takes the same ID key that was used to store the data.
     */
    @Tag("2")
    @Command("remove-device-data")
    @Description("Removed non personal device data with corresponding id key")
    @Example("example")
    public Void removeNonPersonalDeviceData(
            @Description("Id key of the device data to be removed")
            @Example("id")
            @Param("id")
            @NonNull String id);

    /**
     * ListOptions is required here, unlike the Contacts list commands, where it is nullable.
     */
    @Tag("2")
    @Command("list-device-data")
    @Description("List non personal device data for device. List options passed as parameter.")
    @Example("example")
    public PaginatedResults<DeviceDataResult> listNonPersonalDeviceData(
            @Example("")
            @Param("options")
            @NonNull ListOptions options
            );

}
