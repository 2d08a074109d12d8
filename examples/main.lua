-- The app's main script: shows each kind of ad and prints the ad events.
local library = require "plugin.library"

Runtime:addEventListener("adsEvent", function(event)
	print("adsEvent " .. event.type .. " " .. tostring(event.mpt))
end)

library.init(function(event) end)
library.show()
library.showBanner(0, 0, 320, 50)
library.showInterstitial()
library.showSplashPage()
