package me.jalvaro.bankochat.core

/** Queued until a session carries it, sent once written to one, delivered once acknowledged. */
enum class DeliveryState { QUEUED, SENT, DELIVERED }
