// Stand-in for the AWS Security Token Service (STS), for the handler's runs and tests: serves
// http://127.0.0.1:4568 and answers GetSessionToken, in the Query protocol's XML, with freshly
// generated credentials that expire DurationSeconds later. Any other action is refused.
const http = require('http')
const crypto = require('crypto')

const random = (bytes, encoding) => crypto.randomBytes(bytes).toString(encoding)

http.createServer((req, res) => {
  let body = ''
  req.on('data', chunk => { body += chunk })
  req.on('end', () => {
    const params = new URLSearchParams(body)
    const requestId = crypto.randomUUID()
    res.setHeader('Content-Type', 'text/xml')
    if (params.get('Action') !== 'GetSessionToken') {
      res.statusCode = 400
      return res.end('<ErrorResponse><Error><Type>Sender</Type><Code>InvalidAction</Code>' +
        '<Message>The STS stand-in answers GetSessionToken only.</Message></Error>' +
        `<RequestId>${requestId}</RequestId></ErrorResponse>`)
    }
    const expiration = new Date(Date.now() + Number(params.get('DurationSeconds') || 43200) * 1000)
    res.end('<GetSessionTokenResponse xmlns="https://sts.amazonaws.com/doc/2011-06-15/">' +
      '<GetSessionTokenResult><Credentials>' +
      `<SessionToken>${random(96, 'base64')}</SessionToken>` +
      `<SecretAccessKey>${random(30, 'base64')}</SecretAccessKey>` +
      `<Expiration>${expiration.toISOString()}</Expiration>` +
      `<AccessKeyId>ASIA${random(8, 'hex').toUpperCase()}</AccessKeyId>` +
      '</Credentials></GetSessionTokenResult>' +
      `<ResponseMetadata><RequestId>${requestId}</RequestId></ResponseMetadata>` +
      '</GetSessionTokenResponse>')
  })
}).listen(4568, '127.0.0.1')
