package app.consent;

/** Reports whether data collection is consented to for an SDK. */
public interface ConsentProvider {
    ConsentStatus getConsentStatus(String sdk);
}
