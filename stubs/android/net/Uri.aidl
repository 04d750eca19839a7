// Declares the framework parcelable for the aidl tool (the SDK ships this; Debian's aidl does not).
package android.net;

parcelable Uri;
