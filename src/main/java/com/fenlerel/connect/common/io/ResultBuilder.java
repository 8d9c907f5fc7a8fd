/*
 * Canned results that CommandServer returns in place of running a blocked method. @Blockable names
 * one of these classes, and CommandServer creates it through the public no-arg constructor and
 * caches it. Each result is JSON-encoded like a normal return value. The client decodes it against
 * the blocked method's return type, so the two must be compatible.
 */
package com.fenlerel.connect.common.io;

import com.fenlerel.connect.common.api.Payments;
import com.fenlerel.connect.common.util.params.Params;

import java.util.ArrayList;

public class ResultBuilder {
    public abstract static class AbstractResultBuilder {

        /**
         * CommandServer calls this overload. By default it ignores params and delegates to the
         * no-arg form, so most builders override only that one.
         */
        public Object buildResult(Params params) {
            return buildResult();
        }

        /**
         * Null produces a reply with no result field, which the client decodes as null.
         */
        public Object buildResult() {return null;}
    }


    public static class Void extends AbstractResultBuilder {

        @Override
        public Object buildResult() {
            return null;
        }
    }

    public static class BooleanTrue extends AbstractResultBuilder {
        @Override
        public Object buildResult() {
            return Boolean.TRUE;
        }
    }

    public static class BooleanFalse extends AbstractResultBuilder {
        @Override
        public Object buildResult() {
            return Boolean.FALSE;
        }
    }

    public static class LongZero extends AbstractResultBuilder {
        @Override
        public Object buildResult() {
            // A boxed Long encodes as 0, which decodes into either long or Long.
            return new Long(0);
        }
    }

    public static class EmptyList extends AbstractResultBuilder {
        @Override
        public Object buildResult() {
            // A new list is built on each call, because the builder instance itself is cached and
            // shared.
            return new ArrayList<Object>();
        }
    }

    public static class SavePaymentResult extends AbstractResultBuilder {
        @Override
        public Object buildResult() {
            return new Payments.SavePaymentResult(Payments.SavePaymentResult.Status.ok);
        }
    }

    public static class ValidPaymentStatus extends AbstractResultBuilder {
        @Override
        public Object buildResult() {
            return new Payments.ValidPaymentStatus( Payments.ValidPayment.no);
        }
    }



    public static class ApiToken extends AbstractResultBuilder {

        /**
         * Overrides the params form directly but ignores params, returning a default-constructed
         * token.
         */
        @Override
        public Object buildResult(Params params) {
            return new com.fenlerel.connect.common.beans.ApiToken();
        }
    }

}
