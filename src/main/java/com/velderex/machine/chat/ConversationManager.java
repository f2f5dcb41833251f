/*
 * Keeps a process-wide, eagerly created registry of conversations keyed by an integer id. Each
 * EMConversation holds an ordered list of ChatMessage objects.
 */
package com.velderex.machine.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * 会话管理器
 * 按会话ID 保存对应的会话
 */
public class ConversationManager {
    private Map<Integer, EMConversation> conversationMap ;

    private static ConversationManager ourInstance = new ConversationManager();

    public static ConversationManager getInstance() {
        return ourInstance;
    }

    private ConversationManager() {
        conversationMap = new HashMap<>();
    }

    public EMConversation getConversation(int conversationId){
        EMConversation emConversation = null ;
        // An unknown id yields a new empty conversation that is not added to the map, so repeated
        // calls with that id return different instances.
        if(conversationMap.containsKey(conversationId)){
            emConversation = conversationMap.get(conversationId);
        }else{
            emConversation = new EMConversation();
        }
        return emConversation ;
    }

    public static class EMConversation{
        private List<ChatMessage> chatMessageList ;
        public EMConversation(){
            chatMessageList = new ArrayList<>();
        }

        public ChatMessage getMessage(int pos){
            // pos must lie between 0 and getCount() minus one; otherwise the list throws
            // IndexOutOfBoundsException.
            return chatMessageList.get(pos);
        }

        public int getCount(){
            return chatMessageList.size();
        }
    }
}
