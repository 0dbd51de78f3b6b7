/*
 * Reads all documents in the "scores" subcollection under the given document in one suspending
 * call; failures throw.
 */
package app.evdaren

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.tasks.await

internal suspend fun loadScores(ref: DocumentReference): QuerySnapshot =
    ref.collection("scores").get().await()
