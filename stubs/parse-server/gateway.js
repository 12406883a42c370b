// Stand-in for the payment gateway (a billing service): a plain payment page on this machine.
// GET /pay?amount=..&orderId=.. is the page the app opens (its address and text carry neither result
// word); its button goes to /pay/submit, which answers unpaid (-> /pay/paymentfail) unless the
// payment was approved first by POST /pay/approve?orderId=.. (a control route only tests call);
// then it goes to /pay/paymentsuccess?paymentId=..&PaymentID=.. (both names the app's gateways read).
const approved = new Set();

const page = (title, body) =>
  `<!doctype html><html><head><meta name="viewport" content="width=device-width"><title>${title}</title></head>` +
  `<body style="font-family:sans-serif;padding:16px">${body}</body></html>`;
const esc = s => String(s == null ? '' : s).replace(/[&<>"']/g, c => `&#${c.charCodeAt(0)};`);

module.exports = function gateway(app) {
  app.get('/pay', (req, res) => {
    const { amount, orderId } = req.query;
    res.send(page('Payment', `<h2>Payment</h2><p>Amount: ${esc(amount)}</p><p>Order: ${esc(orderId)}</p>` +
      `<form action="/pay/submit" method="get"><input type="hidden" name="orderId" value="${esc(orderId)}">` +
      `<button type="submit">Pay</button></form>`));
  });
  app.post('/pay/approve', (req, res) => {
    approved.add(String(req.query.orderId));
    res.sendStatus(204);
  });
  app.get('/pay/submit', (req, res) => {
    const orderId = String(req.query.orderId);
    if (!approved.delete(orderId)) return res.redirect('/pay/paymentfail');
    const id = 'PAY-' + orderId;
    res.redirect(`/pay/paymentsuccess?paymentId=${encodeURIComponent(id)}&PaymentID=${encodeURIComponent(id)}`);
  });
  app.get('/pay/paymentsuccess', (req, res) => res.send(page('Paid', '<p>Payment received.</p>')));
  app.get('/pay/paymentfail', (req, res) => res.send(page('Not paid', '<p>The payment was not completed.</p>')));
};
