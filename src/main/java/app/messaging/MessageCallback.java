/*
 * Binder interface through which a remote side hands over an android.os.Message.
 */
package app.messaging;

interface MessageCallback extends android.os.IInterface {
  public void deliver(android.os.Message message);
}
