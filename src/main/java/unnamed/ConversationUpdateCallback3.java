/*
 * Forwards a conversation passed to onSuccess as an UPDATE change to the ChangeEventListener given
 * at construction. With a null listener the result is dropped.
 */
package unnamed;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public final class ConversationUpdateCallback3 extends CallbackListener {

  public final ChangeEventListener changeListener;

  public ConversationUpdateCallback3(ChangeEventListener changeListener) {
    this.changeListener = changeListener;
  }

  @Override
  public final void onSuccess(Object object) {
    // onSuccess must receive a Conversation, because the object is cast without a check.
    Conversation conversation = (Conversation) object;
    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
    if (changeListener != null) {
      changeListener.onChangeEvent(change);
    }
  }
}
