/*
 * Builds avatar image URLs and fetches the user profile through the API service. Avatar URLs start
 * from the image-generation path resolved by UriService and carry the avatar's path plus a fixed
 * square size.
 */
package com.privivio.beast.modules.user

import android.net.Uri

import com.privivio.beast.domain.user.profile.Account
import com.privivio.beast.domain.user.profile.Profile
import com.privivio.beast.modules.api.ApiService
import com.privivio.beast.modules.common.UriService
import javax.inject.Inject

class UserService @Inject constructor(
    private val api: ApiService,
    private val uriService: UriService) {

    companion object {
        private const val GEN_IMAGE_PATH = "admin/genImage.php"
        private const val IMAGE_SIZE = 108
    }

    fun buildAvatarUri(account: Account): Uri {
        return uriService
            .parse(GEN_IMAGE_PATH)
            .buildUpon()
            .appendQueryParameter("image",
                Uri.parse(account.avatar).path)
            .appendQueryParameter("width", IMAGE_SIZE.toString())
            .appendQueryParameter("height", IMAGE_SIZE.toString())
            .build()
    }

    fun getUserProfile() = api.fetchData<Profile>(api.endpoints.userProfile)

}
