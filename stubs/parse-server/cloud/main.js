// The app's local backend stand-in: Cloud Code functions the app calls.
const pushes = require('../push-adapter');

// sendPush {userId, messageEn, messageAr}: a Parse push to the installations of that user, kept as a Notification.
// parse-server skips the push adapter when no installation (with a deviceToken) matches: then it is recorded here.
Parse.Cloud.define('sendPush', async ({ params }) => {
  const { userId, messageEn, messageAr } = params;
  if (!userId || !messageEn) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'userId and messageEn are required');
  const user = Parse.User.createWithoutData(userId);
  const data = { alert: messageEn, messageEn, messageAr: messageAr || null, userId };
  // Kept for the user's notifications list (the app's NotificationsPresenter), readable by that user only.
  const notification = new Parse.Object('Notification', { userObj: user, messageEn, messageAr: messageAr || null });
  notification.setACL(new Parse.ACL(user));
  await notification.save(null, { useMasterKey: true });
  const where = new Parse.Query(Parse.Installation).equalTo('user', user);
  const count = await new Parse.Query(Parse.Installation)
    .equalTo('user', user).exists('deviceToken').count({ useMasterKey: true });
  const statusId = await Parse.Push.send({ where, data }, { useMasterKey: true });
  if (count === 0) pushes.record(data, []);
  // parse-server hands the push to the adapter after answering: wait (5 s at most) so the line is written on return.
  for (let i = 0; i < 50 && count > 0; i++) {
    const status = await new Parse.Query('_PushStatus').get(statusId, { useMasterKey: true });
    if (['succeeded', 'failed'].includes(status.get('status'))) break;
    await new Promise(resolve => setTimeout(resolve, 100));
  }
  return { sent: true, installations: count };
});

// sendEmail {to, subject, text}: through the configured e-mail adapter.
Parse.Cloud.define('sendEmail', async ({ params }) => {
  const { to, subject, text } = params;
  if (!to) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'to is required');
  await Parse.Cloud.sendEmail({ to, subject: subject || '', text: text || '' });
  return { sent: true };
});

// removeDriver {driverId}: the signed-in business owner takes one of the company's drivers off the company; the driver's
// user (another user's row) is written with the master key and becomes a customer again.
Parse.Cloud.define('removeDriver', async ({ user, params }) => {
  if (!user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'sign in first');
  await user.fetch({ useMasterKey: true });
  const company = user.get('companyObj');
  const driver = await new Parse.Query(Parse.User).get(params.driverId, { useMasterKey: true });
  const driverCompany = driver.get('companyObj');
  if (user.get('userType') !== 'b' || !company || driver.get('userType') !== 'd' || !driverCompany || driverCompany.id !== company.id) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'not a driver of your company');
  }
  driver.unset('userType');
  driver.unset('companyObj');
  await driver.save(null, { useMasterKey: true });
  return { removed: true };
});
