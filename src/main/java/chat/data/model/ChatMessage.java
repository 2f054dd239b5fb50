/*
 * Plain holder for one chat line: who sent it and its text.
 */
package chat.data.model;

public class ChatMessage {

    public String sender;
    public String text;
}
