/*
 * Session message whose items list holds only the given item; the uploader and the item are also
 * kept in fields.
 */
package unnamed;

import java.util.ArrayList;

final class SingleItemRequest extends SessionApiClient.Message {
  final MessageUploader owner;
  final Message2 item;

  SingleItemRequest(MessageUploader owner, Message2 item) {
    this.owner = owner;
    this.item = item;
    items = new ArrayList<Message2>();
    items.add(item);
  }
}
