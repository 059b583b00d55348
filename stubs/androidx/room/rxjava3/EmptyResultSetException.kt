// Stand-in for androidx.room:room-rxjava3's EmptyResultSetException: thrown by Room's generated
// code when a Single query finds no row.
package androidx.room.rxjava3

class EmptyResultSetException(message: String) : RuntimeException(message)
