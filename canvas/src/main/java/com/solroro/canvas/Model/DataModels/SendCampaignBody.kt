/*
 * Body of the campaign e-mail request (ApiService.sendEmailToCampaign); nothing in the app sends
 * it yet.
 */
package com.solroro.canvas.Model.DataModels

class SendCampaignBody
