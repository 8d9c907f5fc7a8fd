/*
 * Error codes shared by client and server, with in() as a compact test of membership in a set of
 * codes.
 */
package com.fenlerel.connect.common.io;

/** The error codes of the command protocol; they travel by name. */
public enum ApiErrorCode {
    serverError, clientError, errorParamParsing, wipError,
    phoneMissingCodeOrWrongFormat, phoneWrongCountryCode, pendingVerification,
    identityNotValidatedYet, identityAlreadyExists, identityAlreadyValidated, identityNotFound,
    accountNotFound, appAccountNotFound,
    tooManyResendValidationRequests, tooManyResetPasswordRequests, tooManyResetPasswordAttempts,
    passwordDoesNotMatch, invalidEmail, wrongValidationCode,
    tokenNotFound, refreshTokenNotFound, refreshTokenFailed, couldNotRefreshToken,
    lockedOutAfterFailedSignIns, invalidPayment, couldNotLoadProfile, couldNotLoadEmail;

    /**
     * Compares by identity, which is exact for enum constants; called with no arguments it returns
     * false. Example: pendingVerification.in(pendingVerification, tokenNotFound) is true. Renaming
     * a constant changes the name sent over the wire.
     */
    public boolean in(ApiErrorCode... codes) {
        for (ApiErrorCode code : codes) {
            if (code == this) {
                return true;
            }
        }
        return false;
    }
}
