/*
 * Declares Page, a marker interface with no members.
 */
package me.jalvaro.bankochat.model

interface Page
