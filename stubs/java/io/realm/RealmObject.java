// Stand-in for Realm's RealmObject (io.realm is not served): a plain base class; the records that extend it are
// kept by the app's own store instead of a Realm database.
package io.realm;

public abstract class RealmObject {
}
