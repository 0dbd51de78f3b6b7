/*
 * Reads one Firestore document once, suspending until done; a failed read throws from await.
 */
package app.evdaren

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

internal suspend fun loadDoc(ref: DocumentReference): DocumentSnapshot =
    ref.get().await()
