/*
 * Profile document read from the portal, wrapping the account.
 */
package com.privivio.beast.domain.user.profile

data class Profile(val account: Account)
