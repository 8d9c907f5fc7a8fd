/*
 * Pairs a timestamp with a Payments.BulkFeatureResult. The no-argument constructor gives a
 * timestamp of 0 and a null result.
 */
package com.fenlerel.connect.client.common;

import android.util.Pair;

import com.fenlerel.connect.common.api.Payments;

public class TimestampedBulkFeatureResult extends Pair<Long, Payments.BulkFeatureResult> {

    public TimestampedBulkFeatureResult(Long timestamp, Payments.BulkFeatureResult bulkFeatureResult) {
        super(timestamp, bulkFeatureResult);
    }

    public TimestampedBulkFeatureResult() { super(0L, null); }


}
