package me.jalvaro.bankochat.model

/** One open conversation, holding its [ConversationModel]. */
class ChatPage(val conversation: ConversationModel) : Page
