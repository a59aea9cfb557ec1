// Stand-in for Firebase Cloud Messaging: topics are recorded on the instance, with no network.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
  private final Set<String> topics = new LinkedHashSet<>();

  public static FirebaseMessaging getInstance() {
    // A new instance per call, unlike Firebase's shared default instance.
    return new FirebaseMessaging();
  }

  public Task<Void> subscribeToTopic(String topic) {
    topics.add(topic);
    return new Task<>(null);
  }
}
