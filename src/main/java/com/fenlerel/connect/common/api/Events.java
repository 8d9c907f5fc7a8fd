/*
 * Declares the "events" commands on the applications server, under "/events", for logging client
 * events and renaming entities when a push token changes. EventBean is the event record, with a
 * name, a string payload map and a date. Its static helpers build an "apps" event, and its nested
 * Builder makes the example list for logEvents.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Server;
import com.fenlerel.connect.common.io.Zip;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Path("events")
@Server(value = Server.Type.applications, resource = "/events")
public interface Events {

    @Command("log-events")
    @Description({
            "SVC-ALPHA ENTRYPOINTS:",
            "Experimental: https://svc-alpha-exp.example/events/",
            "Test: https://svc-alpha-test.example/events/",
            "Production: https://svc-alpha.example/events/"
    })
    public @Nullable Void logEvents(@Description("Example: event 'active' and key 'account_id' in its payload") @Example(builder = EventBean.Builder.class) @Param("events") @Zip @NonNull List<EventBean> events);

    /**
     * Only the old token is passed as a parameter.
     */
    @Command("change-push-token")
    @Description({"When token regenerated, or updated - rename all entities with the new token, that is in the header"})
    public @Nullable Void changePushToken(@Param("old-token") @Example("msc://0000001111122222") @NonNull String oldToken);

    /**
     * Mutable record with no validation: any field may be null, and getPayload returns the stored
     * map itself.
     */
    @Example("event")
    public static class EventBean {

        private String name;
        private Map<String, String> payload;
        private Date date;

        public EventBean() {
        }

        public EventBean(String name) {
            this.name = name;
        }

        public EventBean(String name, Map<String, String> payload, Date date) {
            super();
            this.name = name;
            this.payload = payload;
            this.date = date;
        }

        public Date getDate() {
            return date;
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getPayload() {
            return payload;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPayload(Map<String, String> payload) {
            this.payload = payload;
        }

        /**
         * Joins the name and the map's text with no separator, for example "apps{apps=a;b}"; a
         * null payload gives "appsnull".
         */
        @Override
        public String toString() {
            return name + payload;
        }

        /**
         * Wraps the varargs into a list and delegates to the list overload.
         */
        public static List<EventBean> apps(String...apps) {
            return apps(Arrays.asList(apps));
        }

        /**
         * Returns a fixed-size list holding one event named "apps", dated now, whose payload key
         * "apps" maps to the names joined by ';'. For example, ["mail", "maps"] gives "mail;maps",
         * and an empty list gives an empty value.
         */
        public static List<EventBean> apps(List<String> apps) {
            EventBean eventBean = new EventBean("apps", new HashMap<>(), new Date());
            StringBuilder sb = new StringBuilder();
            // Joins the app names with ';'
            for (String a: apps) {
                // A separator is added only once the builder already holds text, so there is no
                // leading ';'.
                sb.append(sb.length() == 0 ? "" : ";");
                sb.append(a);
            }
            eventBean.getPayload().put("apps", sb.toString());
            return Arrays.asList(eventBean);
        }

        public static class Builder implements Example.Builder {

            /**
             * The date falls at a random instant between the epoch and now, and account_id is a
             * random UUID, so each example differs.
             */
            EventBean dummy(String name) {
                Map<String, String> payload = new HashMap<>();
                payload.put("account_id", UUID.randomUUID().toString());
                EventBean eventBean = new EventBean(name, payload, new Date((long) (Math.random() * System.currentTimeMillis())));
                return eventBean;
            }

            /**
             * A one-element list with an "active" event, which matches the example named in the
             * logEvents description.
             */
            @Override
            public Object build() {
                return Collections.singletonList(dummy("active"));
            }

        }

    }

}
